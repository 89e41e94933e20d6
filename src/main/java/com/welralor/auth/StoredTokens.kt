package com.welralor.auth

/**
 * The session that [TokenStorage] keeps between launches.
 */
data class StoredTokens(
    val userId: String,
    val isGuest: Boolean,
    val accessToken: String,
    val refreshToken: String,
)
