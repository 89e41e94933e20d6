/*
 * Runs the guest-to-email flow once against an in-memory AuthServer and prints each step. It
 * registers a guest, reads me, logs in by email with the code taken from the outbox, reads me
 * again and logs out.
 */
package com.welralor.auth

import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** An app's session on the stand-in server: `mvn -q test -Dtest=AuthExample -Demail=ana@example.com`. */
@RunWith(RobolectricTestRunner::class)
class AuthExample {
    @Test
    fun run() = runBlocking {
        val server = AuthServer().apply { start() }
        val storage = SharedPrefsTokenStorage(RuntimeEnvironment.getApplication())
        val auth = AuthClient(server.url, "example-app", storage, appVersion = "1.0")
        // The email system property overrides the default address. The server only requires the
        // address to contain '@'.
        val email = System.getProperty("email") ?: "ana@example.com"

        auth.ensureRegistered()
        println("registered: user ${auth.currentUserId}, guest ${auth.isGuest}")
        println("me: ${auth.me()}")
        auth.startEmailLogin(email)
        println("login: ${auth.verifyEmailCode(email, server.outbox.getValue(email))}, guest ${auth.isGuest}")
        println("me: ${auth.me()}")
        auth.logout()
        println("logged out: user ${auth.currentUserId}")
        server.stop()
    }
}
