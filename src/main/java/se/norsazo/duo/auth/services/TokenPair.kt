package se.norsazo.duo.auth.services

/** The tokens of the signed-in session, as TokenStorage keeps them. */
data class TokenPair(val accessToken: String, val refreshToken: String)
