/*
 * Serializable identity holding an id and provider; email decodes as null when absent.
 */
package com.welralor.auth

import kotlinx.serialization.Serializable

@Serializable
data class MeIdentity(
    val id: String,
    val provider: String,
    val email: String? = null,
)
