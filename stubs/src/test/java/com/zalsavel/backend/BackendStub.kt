/*
 * Stand-in for the ZalsaVel backend, a server that cannot be had here: an HTTP server on
 * 127.0.0.1 that serves the service URL map, signs the app in, serves the merchant account's config
 * from account.json beside this file, and records payments and refunds in memory.
 */
package com.zalsavel.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs a loopback HTTP server on a free port; a request without API-Version 22 gets 400. The URL
 * map and sign-in need no token, other routes need a bearer token issued for account.json's
 * clientId. Payments are kept by referenceId, a reused one gives 409, and refunds add up until
 * they would pass the amount.
 */
class BackendStub : AutoCloseable {
    private val account = File("stubs/src/test/java/com/zalsavel/backend/account.json").readText()
    private val clientId = JsonParser.parseString(account).asJsonObject["clientId"].asString
    private val tokens = ConcurrentHashMap.newKeySet<String>()

    /** The recorded card payments, by reference. */
    val payments = ConcurrentHashMap<String, JsonObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val body = exchange.requestBody.readBytes().decodeToString()
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (code, text) = when {
            exchange.requestHeaders.getFirst("API-Version") != "22" -> 400 to "API-Version missing"
            path == listOf("mobile", "serviceurls") ->
                200 to """{"code":200,"payload":{"api":["$url/"],"payments":["$url/"],"refunds":["$url/"]}}"""
            path == listOf("oauth", "token") -> signIn(body)
            token !in tokens -> 401 to "Not signed in"
            path == listOf("resources", "mobile", "revisit") || path == listOf("resources", "mobile", "configdata") -> 200 to account
            path == listOf("payments") -> record(JsonParser.parseString(body).asJsonObject)
            path.size == 2 && path[0] == "payments" -> payments[path[1]]?.let { 200 to it.toString() } ?: (404 to "Unknown payment")
            path.size == 3 && path[2] == "refund" -> refund(path[1], JsonParser.parseString(body).asJsonObject)
            else -> 404 to "Not found"
        }
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun signIn(body: String): Pair<Int, String> {
        if (JsonParser.parseString(body).asJsonObject["clientId"]?.asString != clientId) return 401 to "Unknown client"
        return 200 to UUID.randomUUID().toString().also { tokens.add(it) }
    }

    private fun record(payment: JsonObject): Pair<Int, String> {
        payment.addProperty("refunded", 0)
        val reference = payment["referenceId"].asString
        return if (payments.putIfAbsent(reference, payment) == null) 201 to payment.toString() else 409 to "Reference already used"
    }

    private fun refund(reference: String, refund: JsonObject): Pair<Int, String> {
        val payment = payments[reference] ?: return 404 to "Unknown payment"
        synchronized(payment) {
            val refunded = payment["refunded"].asLong + refund["amount"].asLong
            if (refunded > payment["amount"].asLong) return 409 to "Already refunded"
            payment.addProperty("refunded", refunded)
            payment.add("refund", refund)
        }
        return 200 to payment.toString()
    }

    override fun close() = server.stop(0)
}
