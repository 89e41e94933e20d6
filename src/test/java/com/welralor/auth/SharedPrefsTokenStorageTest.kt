/*
 * Checks that SharedPrefsTokenStorage persists through the Context's SharedPreferences, so a new
 * instance reads what an earlier one wrote.
 */
package com.welralor.auth

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedPrefsTokenStorageTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun keepsTokensAndDeviceIdAcrossInstances() {
        val tokens = StoredTokens("u1", false, "a1", "r1")
        SharedPrefsTokenStorage(context).apply { deviceId = "d1"; this.tokens = tokens }

        val restarted = SharedPrefsTokenStorage(context)
        assertEquals(tokens, restarted.tokens)
        assertEquals("d1", restarted.deviceId)

        // Clearing the tokens must leave the device ID in place, as the next two lines check with
        // fresh instances.
        restarted.tokens = null
        assertNull(SharedPrefsTokenStorage(context).tokens)
        assertEquals("d1", SharedPrefsTokenStorage(context).deviceId)

        // The tokens are written again each round, then one key is removed directly from the
        // "welralor_auth" prefs with a synchronous commit. tokens must then read as null rather
        // than a partial session.
        for (key in listOf("user_id", "access_token", "refresh_token")) {
            restarted.tokens = tokens
            context.getSharedPreferences("welralor_auth", Context.MODE_PRIVATE).edit().remove(key).commit()
            assertNull(key, restarted.tokens)
        }
    }
}
