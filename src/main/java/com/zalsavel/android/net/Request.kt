/*
 * Kotlin DSL for HTTP requests. request runs a block on a RequestBuilder: url must be set, method
 * defaults to GET, headers collect into a map, and jsonBody serializes an object with Gson. build
 * freezes these into the Request that HttpClient sends.
 */
package com.zalsavel.android.net

import com.google.gson.Gson
import java.io.InputStream

enum class HttpMethod { GET, POST }

enum class ContentType(val value: String) {
    APPLICATION_JSON("application/json"),
}

class RequestBody(val bytes: ByteArray, val contentType: ContentType) {
    companion object {
        /**
         * Reads the whole stream into memory and closes it.
         */
        fun from(input: InputStream, contentType: ContentType) = RequestBody(input.use { it.readBytes() }, contentType)
    }
}

class Request(val url: HttpUrl, val method: HttpMethod, val headers: Map<String, String>, val body: RequestBody?)

class RequestBuilder {
    /**
     * lateinit: build throws if the block never set url.
     */
    lateinit var url: HttpUrl
    var method = HttpMethod.GET
    var body: RequestBody? = null
    private val headerValues = Headers()

    fun headers(block: Headers.() -> Unit) = headerValues.block()

    /**
     * The entity is sent as JSON.
     */
    fun jsonBody(block: JsonBody.() -> Unit) {
        // A null entity serializes to the text null; the JSON text is encoded as UTF-8.
        body = RequestBody(Gson().toJson(JsonBody().apply(block).entity).toByteArray(), ContentType.APPLICATION_JSON)
    }

    /**
     * Passes the builder's own header map, not a copy.
     */
    fun build() = Request(url, method, headerValues.values, body)

    class JsonBody {
        var entity: Any? = null
    }

    class Header {
        lateinit var name: String
        lateinit var value: String
    }

    class Headers {
        internal val values = mutableMapOf<String, String>()

        /**
         * Both name and value must be set in the block, or reading them throws.
         */
        fun header(block: Header.() -> Unit) = Header().apply(block).let { put(it.name, it.value) }

        fun put(name: String, value: String) {
            // A later put with the same name replaces the earlier value.
            values[name] = value
        }

        fun putAll(headers: Map<String, String>) = values.putAll(headers)
    }
}

fun request(block: RequestBuilder.() -> Unit) = RequestBuilder().apply(block).build()
