/*
 * Serializable error code and message, each null when its field is absent.
 */
package com.welralor.auth

import kotlinx.serialization.Serializable

@Serializable data class ErrorDto(val code: String? = null, val message: String? = null)
