package com.welralor.auth

/**
 * A failed auth call: the HTTP [status] and the server's error [code], such as "invalid_code".
 */
class AuthException(val status: Int, val code: String, message: String) : Exception(message)
