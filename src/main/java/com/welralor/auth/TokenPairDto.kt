/*
 * Serializable token pair with a user id, a guest flag and an Int expires_in.
 */
package com.welralor.auth

import kotlinx.serialization.Serializable

@Serializable
data class TokenPairDto(
    val user_id: String,
    val is_guest: Boolean,
    val access_token: String,
    val refresh_token: String,
    val expires_in: Int,
)
