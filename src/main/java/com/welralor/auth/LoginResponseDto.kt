/*
 * Carries a serializable login reply; only result is required, and absent fields decode as null.
 */
package com.welralor.auth

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponseDto(
    val result: String,
    val user_id: String? = null,
    val is_guest: Boolean? = null,
    val access_token: String? = null,
    val refresh_token: String? = null,
)
