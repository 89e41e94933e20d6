/*
 * Serializable user record with a guest flag; absent identities and apps lists decode as empty.
 */
package com.welralor.auth

import kotlinx.serialization.Serializable

@Serializable
data class Me(
    val user: MeUser,
    val is_guest: Boolean,
    val identities: List<MeIdentity> = emptyList(),
    val apps: List<String> = emptyList(),
)
