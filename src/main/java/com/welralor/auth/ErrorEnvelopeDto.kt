/*
 * Serializable envelope holding an optional error, merge token and existing account, each
 * defaulting to null when absent.
 */
package com.welralor.auth

import kotlinx.serialization.Serializable

@Serializable data class ErrorEnvelopeDto(
    val error: ErrorDto? = null,
    val merge_token: String? = null,
    val existing_account: ExistingAccountDto? = null,
)
