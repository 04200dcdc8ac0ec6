/*
 * Holds an access token and a refresh token as one value.
 */
package se.norsazo.uno.auth.api.sdk.token

data class TokenPair(val accessToken: String, val refreshToken: String)
