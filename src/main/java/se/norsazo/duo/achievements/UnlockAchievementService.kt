/*
 * The method returns nothing, so any outcome reaches the caller only through the
 * AuthenticatedRequestResponse it passes in.
 */
package se.norsazo.duo.achievements

import se.norsazo.duo.auth.services.AuthenticatedUrlRequestService

/**
 * Sends an unlocked achievement to the server; the response tells whether it was new (HTTP 201).
 */
internal interface UnlockAchievementService {
    fun unlockAchievement(
        achievement: Achievement,
        authenticatedRequestResponse: AuthenticatedUrlRequestService.AuthenticatedRequestResponse
    )
}
