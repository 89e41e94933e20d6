// Stand-in for the auth server that AuthClient calls: everything in memory, on 127.0.0.1 only.
// It mails nothing (the outbox stands in for the mailbox) and verifies no Google token.
package com.welralor.auth

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class AuthServer {
    /** The latest login code mailed to each address. */
    val outbox = mutableMapOf<String, String>()

    /** The push token kept for each user id. */
    val pushTokens = mutableMapOf<String, String>()

    private class Identity(val id: String, val provider: String, val subject: String)

    private class User(val id: String) {
        val identities = mutableListOf<Identity>()
        val apps = linkedSetOf<String>()
        val displayName get() = identities.firstOrNull { it.provider == "email" }?.subject
    }

    private class Failure(val status: Int, val code: String, val extra: Map<String, JsonElement> = emptyMap()) :
        Exception(code)

    private val users = mutableMapOf<String, User>()
    private val devices = mutableMapOf<String, String>()        // device id -> user id
    private val accessTokens = mutableMapOf<String, String>()   // token -> user id
    private val refreshTokens = mutableMapOf<String, String>()  // token -> user id
    private val merges = mutableMapOf<String, Pair<String, String>>()  // token -> caller, existing account
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    fun start() {
        http.createContext("/auth/v1/", ::handle)
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val (status, out) = try {
            200 to route(ex)
        } catch (f: Failure) {
            f.status to JsonObject(f.extra + ("error" to buildJsonObject { put("code", f.code); put("message", f.code) }))
        }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("content-type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JsonObject {
        val call = "${ex.requestMethod} ${ex.requestURI.path.removePrefix("/auth/v1/")}"
        val text = ex.requestBody.bufferedReader().readText()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        fun arg(name: String) = body[name]?.jsonPrimitive?.contentOrNull.orEmpty()
        fun User.app() = apply { ex.requestHeaders.getFirst("x-app-id")?.let { apps += it } }

        when (call) {
            "POST devices" -> {
                val guest = devices[arg("device_id")]?.let(users::get)?.takeIf { it.identities.isEmpty() }
                val user = guest ?: newUser().also { devices[arg("device_id")] = it.id }
                return session(user.app())
            }
            "POST token/refresh" -> {
                val userId = refreshTokens.remove(arg("refresh_token")) ?: throw Failure(401, "invalid_token")
                return session(users.getValue(userId).app())
            }
        }
        val token = ex.requestHeaders.getFirst("authorization")?.removePrefix("Bearer ")
        val user = accessTokens[token]?.let(users::get)?.app() ?: throw Failure(401, "invalid_token")
        val done = JsonObject(emptyMap())
        return when (call) {
            "GET me" -> buildJsonObject {
                putJsonObject("user") { put("id", user.id); put("display_name", user.displayName) }
                put("is_guest", user.identities.isEmpty())
                putJsonArray("identities") {
                    for (i in user.identities) addJsonObject {
                        put("id", i.id); put("provider", i.provider)
                        put("email", i.subject.takeIf { i.provider == "email" })
                    }
                }
                putJsonArray("apps") { user.apps.forEach { add(it) } }
            }
            "POST login/email/start" -> {
                val email = arg("email")
                if ('@' !in email) throw Failure(400, "invalid_email")
                outbox[email] = "%06d".format(Random.nextInt(1_000_000))
                println("AuthServer: mailed code ${outbox[email]} to $email")
                done
            }
            "POST login/email/verify" -> {
                if (outbox[arg("email")] != arg("code")) throw Failure(400, "invalid_code")
                outbox.remove(arg("email"))
                link(user, "email", arg("email"))
            }
            "POST login/oauth" -> {
                if (arg("id_token").isEmpty()) throw Failure(400, "invalid_token")
                link(user, arg("provider"), arg("id_token"))
            }
            "POST merge" -> {
                val (_, existingId) = merges.remove(arg("merge_token"))?.takeIf { it.first == user.id }
                    ?: throw Failure(400, "invalid_merge_token")
                val existing = users.getValue(existingId)
                existing.identities += user.identities
                existing.apps += user.apps
                remove(user)
                JsonObject(session(existing) + ("result" to JsonPrimitive("merged")))
            }
            "POST logout" -> {
                refreshTokens.remove(arg("refresh_token"), user.id)
                accessTokens.remove(token)
                done
            }
            "DELETE account" -> done.also { remove(user) }
            "POST devices/push-token" -> {
                if (arg("push_token").isEmpty()) throw Failure(400, "invalid_push_token")
                pushTokens[user.id] = arg("push_token")
                done
            }
            else -> {
                val id = call.removePrefix("DELETE identities/")
                if (id == call || !user.identities.removeIf { it.id == id }) throw Failure(404, "not_found")
                done
            }
        }
    }

    private fun link(user: User, provider: String, subject: String): JsonObject {
        val owner = users.values.firstOrNull { u -> u.identities.any { it.provider == provider && it.subject == subject } }
        val result = when (owner) {
            null -> "linked".also { user.identities += Identity(newId(), provider, subject) }
            user -> "already_linked"
            else -> {
                val mergeToken = newId()
                merges[mergeToken] = user.id to owner.id
                throw Failure(409, "merge_required", mapOf(
                    "merge_token" to JsonPrimitive(mergeToken),
                    "existing_account" to buildJsonObject { put("display_name", owner.displayName) },
                ))
            }
        }
        return buildJsonObject { put("result", result); put("user_id", user.id); put("is_guest", false) }
    }

    private fun session(user: User): JsonObject = buildJsonObject {
        val access = newId().also { accessTokens[it] = user.id }
        val refresh = newId().also { refreshTokens[it] = user.id }
        put("user_id", user.id); put("is_guest", user.identities.isEmpty())
        put("access_token", access); put("refresh_token", refresh); put("expires_in", 3600)
    }

    private fun newUser() = User(newId()).also { users[it.id] = it }

    private fun remove(user: User) {
        users.remove(user.id)
        accessTokens.values.removeIf { it == user.id }
        refreshTokens.values.removeIf { it == user.id }
    }

    private fun newId() = UUID.randomUUID().toString()
}
