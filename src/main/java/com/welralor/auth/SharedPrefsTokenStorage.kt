/*
 * Persists a device id and one token set in a private preferences file, so both survive restarts.
 * getTokens rebuilds StoredTokens only when user id, access and refresh tokens are all present.
 * setTokens writes or clears all four token keys in one batched edit.
 */
package com.welralor.auth

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences-backed storage. Stores user_id, is_guest, tokens, and device_id.
 * After a restart, getDeviceId() still returns the same value.
 */
class SharedPrefsTokenStorage(context: Context) : TokenStorage {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("welralor_auth", Context.MODE_PRIVATE)

    override fun getDeviceId(): String? = prefs.getString("device_id", null)

    override fun setDeviceId(value: String?) {
        prefs.edit().putString("device_id", value).apply()
    }

    override fun getTokens(): StoredTokens? {
        // If any one of these strings is missing, the result is null, so a partly stored set
        // counts as no tokens.
        val userId = prefs.getString("user_id", null) ?: return null
        val access = prefs.getString("access_token", null) ?: return null
        val refresh = prefs.getString("refresh_token", null) ?: return null
        return StoredTokens(
            userId = userId,
            isGuest = prefs.getBoolean("is_guest", true),
            accessToken = access,
            refreshToken = refresh,
        )
    }

    override fun setTokens(value: StoredTokens?) {
        prefs.edit().apply {
            // Null clears the four token keys and leaves device_id as it is.
            if (value == null) {
                remove("user_id")
                remove("is_guest")
                remove("access_token")
                remove("refresh_token")
            } else {
                putString("user_id", value.userId)
                putBoolean("is_guest", value.isGuest)
                putString("access_token", value.accessToken)
                putString("refresh_token", value.refreshToken)
            }
        }.apply()
    }
}
