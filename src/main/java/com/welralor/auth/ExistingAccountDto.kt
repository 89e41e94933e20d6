package com.welralor.auth

import kotlinx.serialization.Serializable

/**
 * The account that already holds an identity, as a 409 merge_required body names it.
 */
@Serializable data class ExistingAccountDto(val display_name: String? = null)
