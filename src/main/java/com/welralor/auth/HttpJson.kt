package com.welralor.auth

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Blocking HTTP call run on [Dispatchers.IO]. Writes [body] only when one is given, and reads the
 * error stream for 4xx and 5xx, so every status comes back as an [HttpResult].
 */
internal suspend fun httpJson(
    method: String,
    url: String,
    headers: Map<String, String>,
    body: String?,
): HttpResult = withContext(Dispatchers.IO) {
    // The connection is closed in the finally block, whether the call succeeds or throws.
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.requestMethod = method
        headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
        if (body != null) {
            conn.doOutput = true
            // Kotlin's toByteArray encodes the body as UTF-8.
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = conn.responseCode
        // errorStream can be null when the response has no body, so a missing stream reads as an
        // empty body.
        val stream = if (status >= 400) conn.errorStream else conn.inputStream
        HttpResult(status, stream?.bufferedReader()?.use { it.readText() } ?: "")
    } finally {
        conn.disconnect()
    }
}
