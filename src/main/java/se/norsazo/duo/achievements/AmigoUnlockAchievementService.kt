/*
 * Sends an achievement's JSON form through the shared SVTAuth instance, which reports the outcome
 * to the given response callback.
 */
package se.norsazo.duo.achievements

import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.services.AuthenticatedUrlRequestService

internal class AmigoUnlockAchievementService : UnlockAchievementService {

    override fun unlockAchievement(
        achievement: Achievement,
        authenticatedRequestResponse: AuthenticatedUrlRequestService.AuthenticatedRequestResponse
    ) {
        SVTAuth.getInstance().unlockAchievement(achievement.toJsonString(), authenticatedRequestResponse)
    }
}
