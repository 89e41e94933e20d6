/*
 * Serializable user record: a required id and a display name defaulting to null.
 */
package com.welralor.auth

import kotlinx.serialization.Serializable

@Serializable
data class MeUser(val id: String, val display_name: String? = null)
