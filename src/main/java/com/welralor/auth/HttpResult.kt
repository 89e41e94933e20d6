package com.welralor.auth

/**
 * Status and body of an HTTP call, whatever the status.
 */
data class HttpResult(val status: Int, val body: String)
