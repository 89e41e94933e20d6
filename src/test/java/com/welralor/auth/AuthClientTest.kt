/*
 * Drives AuthClient end to end against an in-memory AuthServer on a local port, with
 * SharedPrefsTokenStorage under Robolectric holding the session and device ID. JUnit builds a new
 * instance for every test method, so each test gets its own server and client, and @After stops
 * that server. The helpers run the email login through the server's outbox, compare a thrown
 * AuthException by status and code together, and check that a session is cleared locally and also
 * refused by the server. Tests edit storage directly to mimic a reinstall, a second device or a
 * broken access token, then check how the client and server recover.
 */
package com.welralor.auth

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

private const val EMAIL = "ana@example.com"

@RunWith(RobolectricTestRunner::class)
class AuthClientTest {
    /**
     * The server is started as the instance is built, so it is already listening when the test
     * body runs.
     */
    private val server = AuthServer().apply { start() }
    private val storage = SharedPrefsTokenStorage(RuntimeEnvironment.getApplication())
    /**
     * The app ID "test-app" is what meShowsTheGuestAndItsApp expects to find in me().apps.
     */
    private val auth = AuthClient(server.url, "test-app", storage)

    @After
    fun stopServer() = server.stop()

    /**
     * Verifies with the code the server recorded for EMAIL. getValue throws if no code was
     * recorded, which fails the test at once.
     */
    private suspend fun emailLogin(): LoginOutcome {
        auth.startEmailLogin(EMAIL)
        return auth.verifyEmailCode(EMAIL, server.outbox.getValue(EMAIL))
    }

    /**
     * The suspending call runs inside runBlocking. Status and code are compared as one pair, so a
     * mismatch message shows both values.
     */
    private fun assertAuthError(status: Int, code: String, call: suspend () -> Unit) {
        val e = assertThrows(AuthException::class.java) { runBlocking { call() } }
        assertEquals(status to code, e.status to e.code)
    }

    /** The tokens are gone here, and put back they are refused, refresh token included. */
    private fun assertEndedOnServer(old: StoredTokens) {
        assertNull(storage.tokens)
        // Putting the old session back makes me() present it to the server. The 401 then shows the
        // server revoked it, not only that the client cleared it.
        storage.tokens = old
        assertAuthError(401, "invalid_token") { auth.me() }
    }

    @Test
    fun ensureRegisteredKeepsAndReopensTheGuest(): Unit = runBlocking {
        // The first call creates a guest and a device ID. The second call must keep the stored
        // session unchanged.
        auth.ensureRegistered()
        val session = storage.tokens
        assertTrue(auth.isGuest)
        assertNotNull(auth.currentUserId)
        assertNotNull(storage.deviceId)
        auth.ensureRegistered()
        assertEquals(session, storage.tokens)
        // Only the tokens are dropped and the device ID stays. The server's POST devices then
        // finds the same guest, which has no identities, so the user id comes back unchanged.
        storage.tokens = null
        auth.ensureRegistered()
        assertEquals(session?.userId, auth.currentUserId)
    }

    @Test
    fun accessTokenRefreshesOnRequest(): Unit = runBlocking {
        // With no session stored yet, accessToken() is expected to fail with 401 not_registered.
        assertAuthError(401, "not_registered") { auth.accessToken() }
        auth.ensureRegistered()
        val user = auth.currentUserId
        val old = auth.accessToken()
        // A forced refresh must return a different access token and keep the same user.
        assertNotEquals(old, auth.accessToken(forceRefresh = true))
        assertEquals(user, auth.currentUserId)
    }

    @Test
    fun meShowsTheGuestAndItsApp(): Unit = runBlocking {
        auth.ensureRegistered()
        val me = auth.me()
        assertEquals(auth.currentUserId, me.user.id)
        assertTrue(me.is_guest)
        // The server records the x-app-id header for each user, so the list holds only the app ID
        // given to the constructor.
        assertEquals(listOf("test-app"), me.apps)
    }

    @Test
    fun emailLoginLinksTheAddress(): Unit = runBlocking {
        auth.ensureRegistered()
        val session = storage.tokens!!
        auth.startEmailLogin(EMAIL)
        // A wrong code must fail with 400 invalid_code and leave the stored guest session
        // untouched, as the next line checks.
        assertAuthError(400, "invalid_code") { auth.verifyEmailCode(EMAIL, "wrong") }
        assertEquals(session, storage.tokens)
        // The right code links the email to the current guest, so the outcome is Success with that
        // guest's id and result "linked".
        assertEquals(LoginOutcome.Success(session.userId, "linked"), auth.verifyEmailCode(EMAIL, server.outbox.getValue(EMAIL)))
        assertFalse(auth.isGuest)
        assertEquals(listOf("email" to EMAIL), auth.me().identities.map { it.provider to it.email })
    }

    @Test
    fun loginWithGoogleLinksTheAccount(): Unit = runBlocking {
        auth.ensureRegistered()
        // The server accepts any non-empty id_token and uses it as the subject, so
        // "google-subject" is linked as a new identity.
        assertEquals(LoginOutcome.Success(auth.currentUserId!!, "linked"), auth.loginWithGoogle("google-subject"))
        assertEquals(listOf("google"), auth.me().identities.map { it.provider })
    }

    @Test
    fun mergeMovesASecondDeviceIntoTheAccount(): Unit = runBlocking {
        auth.ensureRegistered()
        emailLogin()
        val account = auth.currentUserId
        // Clearing both the tokens and the device ID makes ensureRegistered create a second guest.
        // That guest then tries to log in with an email the first account already owns.
        storage.tokens = null
        storage.deviceId = null // a second device: new install, new guest
        auth.ensureRegistered()
        // The server answers 409 merge_required here. The display name equals EMAIL because the
        // server takes it from the owner's email identity.
        val outcome = emailLogin() as LoginOutcome.MergeRequired
        assertEquals(EMAIL, outcome.existingAccountDisplayName)
        // confirmMerge must return the surviving account's id, and the client's current user must
        // switch to that account.
        assertEquals(account, auth.confirmMerge(outcome.mergeToken))
        assertEquals(account, auth.currentUserId)
    }

    @Test
    fun unlinkIdentityRemovesIt(): Unit = runBlocking {
        auth.ensureRegistered()
        auth.loginWithGoogle("google-subject")
        // single() also checks that exactly one identity, the Google one, was linked.
        auth.unlinkIdentity(auth.me().identities.single().id)
        assertEquals(emptyList<MeIdentity>(), auth.me().identities)
        // An identity id that the user does not hold is rejected with 404 not_found.
        assertAuthError(404, "not_found") { auth.unlinkIdentity("unknown") }
    }

    @Test
    fun logoutEndsTheSessionAndKeepsTheDevice(): Unit = runBlocking {
        auth.ensureRegistered()
        emailLogin()
        val account = storage.tokens!!
        val device = storage.deviceId
        auth.logout()
        // Logout must keep the device ID and end only the session.
        assertEquals(device, storage.deviceId)
        assertEndedOnServer(account)
    }

    @Test
    fun deleteAccountEndsTheUser(): Unit = runBlocking {
        auth.ensureRegistered()
        val account = storage.tokens!!
        // Deleting the account makes the server drop every token of the user, so the saved session
        // is refused afterwards.
        auth.deleteAccount()
        assertEndedOnServer(account)
    }

    @Test
    fun updatePushTokenIsKeptForTheUser(): Unit = runBlocking {
        auth.ensureRegistered()
        auth.updatePushToken("push-1")
        // server.pushTokens is read directly. It maps each user id to that user's push token.
        assertEquals(mapOf(auth.currentUserId to "push-1"), server.pushTokens)
        // An empty push token is rejected with 400 invalid_push_token.
        assertAuthError(400, "invalid_push_token") { auth.updatePushToken("") }
    }

    @Test
    fun unknownAccessTokenIsRefreshedThenDeadSessionFallsBackToGuest(): Unit = runBlocking {
        auth.ensureRegistered()
        emailLogin()
        val account = storage.tokens!!
        storage.tokens = account.copy(accessToken = "unknown")
        // The unknown access token gets a 401, so me() can only succeed by going through the
        // refresh token, and it must return the same user.
        assertEquals(account.userId, auth.me().user.id)
        storage.tokens = account.copy(accessToken = "unknown") // its refresh token is spent now
        // This time both tokens fail, so the 401 reaches the caller. The client is expected to
        // have replaced the dead session with a new guest, as the next line checks.
        assertAuthError(401, "invalid_token") { auth.deleteAccount() }
        assertNotEquals(account.userId, auth.currentUserId)
        assertTrue(auth.me().is_guest) // the new guest is still there: nothing was done as it
    }

    @Test
    fun errorBodyOutsideTheEnvelopeGetsHttpCode() {
        // The path under /elsewhere matches no server context, so the 404 comes from HttpServer
        // itself without the JSON error envelope. The client is expected to report the code
        // http_404.
        assertAuthError(404, "http_404") { AuthClient("${server.url}/elsewhere", "test-app", storage).ensureRegistered() }
    }
}
