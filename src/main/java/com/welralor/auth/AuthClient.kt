package com.welralor.auth

import kotlin.uuid.Uuid
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Client for the auth server. Handles the full lifecycle of a session:
 * anonymous device registration, token refresh (single-flight), and login endpoints. Keeps [TokenStorage]
 * in sync so callers never touch tokens directly.
 */
class AuthClient(
    private val baseUrl: String,          // e.g. "https://auth.example.com" — no trailing slash
    private val appId: String,            // sent as the x-app-id header
    private val storage: TokenStorage,
    private val platform: String = "android",
    private val appVersion: String? = null,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val refreshMutex = Mutex()

    /** User ID of the current session, or null if not registered yet. */
    val currentUserId: String? get() = storage.tokens?.userId

    /** True when the current session is a guest (no linked identity). */
    val isGuest: Boolean get() = storage.tokens?.isGuest ?: true

    // ─── Device registration ──────────────────────────────────────────────────

    /**
     * Registers or reopens the guest session. Idempotent — safe to call every launch.
     * Generates a random UUID device ID on first call, persists it, reuses it on subsequent calls.
     * Silently no-ops if tokens already exist.
     */
    @OptIn(kotlin.uuid.ExperimentalUuidApi::class)
    suspend fun ensureRegistered() {
        // Returns early on any stored tokens, even expired ones. Renewal goes through
        // refreshSession.
        if (storage.tokens != null) return  // session already active

        // The device ID is persisted before the network call, so a failed registration keeps the
        // same ID on the next attempt.
        val deviceId = storage.deviceId ?: Uuid.random().toString().also { storage.deviceId = it }

        // deviceId, appId, platform and appVersion are inserted without escaping, unlike values
        // that go through quote. A quote or backslash in any of them would produce invalid JSON.
        val body = buildString {
            append("""{"device_id":"$deviceId","app_id":"$appId","platform":"$platform"""")
            if (appVersion != null) append(""","app_version":"$appVersion"""")
            append("}")
        }
        val res = httpJson("POST", "$baseUrl/auth/v1/devices", jsonHeaders(), body)
        throwUnlessOk(res)
        val pair = json.decodeFromString<TokenPairDto>(res.body)
        storage.tokens = toStored(pair)
    }

    // ─── Token access ─────────────────────────────────────────────────────────

    /**
     * Returns the current access token, refreshing the session first when [forceRefresh] is set.
     */
    suspend fun accessToken(forceRefresh: Boolean = false): String {
        // A forced refresh that fails replaces the session with a new guest one, so the token
        // returned may belong to a different user.
        if (forceRefresh) refreshSession()
        return storage.tokens?.accessToken
            ?: throw AuthException(401, "not_registered", "Call ensureRegistered() first")
    }

    // ─── Profile ──────────────────────────────────────────────────────────────

    /** Fetches the current user's profile. */
    suspend fun me(): Me {
        val res = authorized("GET", "/auth/v1/me")
        throwUnlessOk(res)
        return json.decodeFromString(res.body)
    }

    // ─── Login flows ──────────────────────────────────────────────────────────

    /**
     * Requests a login code for [email].
     * After the user enters the code, call [verifyEmailCode].
     */
    suspend fun startEmailLogin(email: String) {
        val body = """{"email":${quote(email)}}"""
        val res = authorized("POST", "/auth/v1/login/email/start", body)
        throwUnlessOk(res)
    }

    /**
     * Verifies the OTP [code] for [email]. Returns [LoginOutcome.Success] on a direct login,
     * or [LoginOutcome.MergeRequired] if the email belongs to an existing account and a merge
     * is needed. Call [confirmMerge] with the merge_token to complete the merge.
     */
    suspend fun verifyEmailCode(email: String, code: String): LoginOutcome {
        val body = """{"email":${quote(email)},"code":${quote(code)}}"""
        return loginCall("/auth/v1/login/email/verify", body)
    }

    /**
     * Exchanges a Google [idToken] for a session. Returns [LoginOutcome.Success] or
     * [LoginOutcome.MergeRequired].
     */
    suspend fun loginWithGoogle(idToken: String): LoginOutcome {
        val body = """{"provider":"google","id_token":${quote(idToken)}}"""
        return loginCall("/auth/v1/login/oauth", body)
    }

    // ─── Merge ────────────────────────────────────────────────────────────────

    /**
     * Confirms a pending merge. [mergeToken] is from [LoginOutcome.MergeRequired].
     * Returns the user_id of the merged account.
     */
    suspend fun confirmMerge(mergeToken: String): String {
        val body = """{"merge_token":${quote(mergeToken)}}"""
        val res = authorized("POST", "/auth/v1/merge", body)
        throwUnlessOk(res)
        val dto = json.decodeFromString<LoginResponseDto>(res.body)
        applyLogin(dto)
        // applyLogin runs before this check, so a response without user_id can still update the
        // stored tokens from the existing session before the error is thrown.
        return dto.user_id ?: error("merge response without user_id")
    }

    // ─── Identity management ──────────────────────────────────────────────────

    /** Removes [identityId] from the current account. */
    suspend fun unlinkIdentity(identityId: String) {
        val res = authorized("DELETE", "/auth/v1/identities/$identityId")
        throwUnlessOk(res)
    }

    // ─── Logout ───────────────────────────────────────────────────────────────

    /** Clears the current session from the server and local storage. */
    suspend fun logout() {
        // With no stored session there is nothing to revoke, so it returns without touching the
        // server.
        val refreshToken = storage.tokens?.refreshToken ?: return
        // Server failure is swallowed, including a failed refresh inside authorized, so local
        // tokens are always cleared once a refresh token existed.
        runCatching {
            authorized("POST", "/auth/v1/logout",
                """{"refresh_token":${quote(refreshToken)}}""")
        }
        // Always wipe local state regardless of server response
        storage.tokens = null
    }

    // ─── Account deletion ─────────────────────────────────────────────────────

    /** Deletes the account on the server and clears the local session. */
    suspend fun deleteAccount() {
        val res = authorized("DELETE", "/auth/v1/account")
        throwUnlessOk(res)
        // Tokens are cleared only after a 2xx response. A failure throws and keeps the session.
        storage.tokens = null
    }

    // ─── Push token ────────────────────────────────────────────────────────────

    /**
     * Registers a push token for the current device.
     */
    suspend fun updatePushToken(pushToken: String) {
        val body = """{"push_token":${quote(pushToken)}}"""
        val res = authorized("POST", "/auth/v1/devices/push-token", body)
        throwUnlessOk(res)
    }

    // ─── Private helpers ──────────────────────────────────────────────────────

    private suspend fun loginCall(path: String, body: String): LoginOutcome {
        // allow409 lets a 409 through both authorized and throwUnlessOk, so the merge branch below
        // can read the conflict body instead of getting an exception.
        val res = authorized("POST", path, body, allow409 = true)
        if (res.status == 409) {
            val envelope = json.decodeFromString<ErrorEnvelopeDto>(res.body)
            return LoginOutcome.MergeRequired(
                mergeToken = envelope.merge_token ?: throw AuthException(409, "merge_required", "Merge required but no token"),
                existingAccountDisplayName = envelope.existing_account?.display_name,
            )
        }
        throwUnlessOk(res)
        val dto = json.decodeFromString<LoginResponseDto>(res.body)
        applyLogin(dto)
        return LoginOutcome.Success(
            userId = dto.user_id ?: error("login response without user_id"),
            result = dto.result,
        )
    }

    private fun applyLogin(dto: LoginResponseDto) {
        val existing = storage.tokens
        // Each field falls back to the stored value when the response omits it. If a field is
        // missing from both, the elvis `return` leaves storage unchanged. isGuest has no fallback
        // and becomes false when absent.
        storage.tokens = StoredTokens(
            userId = dto.user_id ?: existing?.userId ?: return,
            isGuest = dto.is_guest ?: false,
            accessToken = dto.access_token ?: existing?.accessToken ?: return,
            refreshToken = dto.refresh_token ?: existing?.refreshToken ?: return,
        )
    }

    /**
     * Authorized HTTP call. On 401, refreshes the token once and retries, unless the refresh
     * failed and left a different (guest) session.
     * Throws [AuthException] if both attempts fail or on other non-2xx responses.
     */
    private suspend fun authorized(
        method: String,
        path: String,
        body: String? = null,
        allow409: Boolean = false,
    ): HttpResult {
        val first = httpJson(method, "$baseUrl$path", jsonHeaders(bearer = true), body)
        // Only a 401 triggers the single refresh-and-retry. A second 401 is passed to
        // throwUnlessOk and thrown as AuthException.
        if (first.status != 401) {
            throwUnlessOk(first, allow409)
            return first
        }
        // Token expired — refresh and retry once
        val userId = storage.tokens?.userId
        refreshSession()
        // A failed refresh leaves a new guest session; the request is not retried as that other
        // user, and the first 401 is thrown instead.
        if (storage.tokens?.userId != userId) throwUnlessOk(first)
        val second = httpJson(method, "$baseUrl$path", jsonHeaders(bearer = true), body)
        throwUnlessOk(second, allow409)
        return second
    }

    /**
     * Single-flight refresh: only one refresh HTTP call in-flight at a time.
     * Concurrent callers wait on [refreshMutex].
     */
    private suspend fun refreshSession() {
        // Holding the mutex across the whole refresh means concurrent callers queue behind one
        // refresh call instead of each spending the same refresh token.
        refreshMutex.withLock {
            // Read the stored refresh token only once the lock is held
            val refresh = storage.tokens?.refreshToken ?: throw AuthException(401, "not_registered", "No session to refresh")
            val body = """{"refresh_token":${quote(refresh)}}"""
            val res = httpJson("POST", "$baseUrl/auth/v1/token/refresh", jsonHeaders(), body)
            // Any non-200 refresh result drops the session and opens a new anonymous one, so the
            // user ends up as a fresh guest, not logged out. ensureRegistered runs while the mutex
            // is held, and it only proceeds because tokens was just set to null.
            if (res.status != 200) {
                storage.tokens = null
                ensureRegistered() // fall back to fresh anonymous session
                return
            }
            val pair = json.decodeFromString<TokenPairDto>(res.body)
            storage.tokens = toStored(pair)
        }
    }

    private fun jsonHeaders(bearer: Boolean = false): Map<String, String> = buildMap {
        put("content-type", "application/json")
        put("x-app-id", appId)
        if (bearer) {
            // Throws before any request is sent when no session exists, so authorized never makes
            // an unauthenticated call.
            val token = storage.tokens?.accessToken
                ?: throw AuthException(401, "not_registered", "Call ensureRegistered() first")
            put("authorization", "Bearer $token")
        }
    }

    private fun throwUnlessOk(res: HttpResult, allow409: Boolean = false) {
        if (res.status in 200..299) return
        if (allow409 && res.status == 409) return
        // Non-JSON or unexpected error bodies fall back to the code "http_<status>", for example
        // "http_502" for a 502.
        val envelope = runCatching { json.decodeFromString<ErrorEnvelopeDto>(res.body) }.getOrNull()
        throw AuthException(
            status = res.status,
            code = envelope?.error?.code ?: "http_${res.status}",
            message = envelope?.error?.message ?: "Request failed with ${res.status}",
        )
    }

    @Suppress("NOTHING_TO_INLINE")
    private inline fun <reified T> parseOrThrow(res: HttpResult, expectBody: Boolean = true): T {
        throwUnlessOk(res)
        // Only valid when T is Unit. With expectBody false and any other T, the cast fails where
        // the result is used.
        if (!expectBody) @Suppress("UNCHECKED_CAST") return Unit as T
        return json.decodeFromString(res.body)
    }

    private fun toStored(dto: TokenPairDto) = StoredTokens(
        userId = dto.user_id,
        isGuest = dto.is_guest,
        accessToken = dto.access_token,
        refreshToken = dto.refresh_token,
    )

    /**
     * Escapes only backslash and double quote, with backslash handled first so the added escapes
     * are not doubled. For example, a"b becomes "a\"b". Control characters such as newlines pass
     * through unescaped.
     */
    private fun quote(s: String) = "\"${s.replace("\\", "\\\\").replace("\"", "\\\"")}\""
}
