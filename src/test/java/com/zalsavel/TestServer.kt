package com.zalsavel

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * A server on 127.0.0.1 that answers each request with the code and text the test gives for its path.
 */
class TestServer(answer: (path: String) -> Pair<Int, String>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                val (code, text) = answer(it.requestURI.path)
                it.sendResponseHeaders(code, text.length.toLong())
                it.responseBody.write(text.toByteArray())
            }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
