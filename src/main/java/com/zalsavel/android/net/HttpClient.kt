/*
 * Blocking HTTP client over HttpURLConnection. A Request goes out with its headers, any stored
 * cookies and an optional body, and comes back as a Response whose body is parsed only on 2xx. The
 * builder fixes the cookie handler and TLS socket factory once, and httpClient applies a
 * configuration block to it. Gson decodes JSON bodies into the requested class.
 */
package com.zalsavel.android.net

import com.google.gson.Gson
import java.net.CookieHandler
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import kotlin.reflect.KClass

/**
 * Body is set on a 2xx answer and errorBody on any other.
 */
class Response<T>(val request: Request, val code: Int, val body: T?, val errorBody: String?) {
    val isSuccessful get() = code in 200..299
}

class HttpClient private constructor(private val cookies: CookieHandler?, private val sslSocketFactory: SSLSocketFactory?) {
    private val gson = Gson()

    fun executeRequest(request: Request): Response<String> = execute(request) { it }

    /**
     * Gson maps the 2xx text onto the given class; a parse failure throws out of executeRequest.
     */
    fun <T : Any> executeRequest(request: Request, type: KClass<T>): Response<T> = execute(request) { gson.fromJson(it, type.java) }

    private fun <T> execute(request: Request, read: (String) -> T): Response<T> {
        val uri = URI(request.url.url)
        val connection = URL(request.url.url).openConnection() as HttpURLConnection
        // Only HTTPS connections take the custom socket factory; plain HTTP ignores it.
        if (connection is HttpsURLConnection && sslSocketFactory != null) {
            connection.sslSocketFactory = sslSocketFactory
        }
        try {
            connection.requestMethod = request.method.name
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // Copies the cookies the handler holds for this URI onto the request, one header entry
            // per value.
            cookies?.get(uri, emptyMap())?.forEach { (name, values) -> values.forEach { connection.addRequestProperty(name, it) } }
            request.body?.let { body ->
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", body.contentType.value)
                connection.outputStream.use { it.write(body.bytes) }
            }
            // Reading responseCode sends the request and waits for the status; I/O failures here
            // or while writing the body reach the caller as IOException.
            val code = connection.responseCode
            // Hands the reply headers to the cookie handler, so later requests to matching URIs
            // carry the cookies that were set.
            cookies?.put(uri, connection.headerFields)
            val successful = code in 200..299
            // errorStream can be null when an error reply has no body, and then text is null.
            val text = (if (successful) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }
            // A 2xx reply with no text gives a null body. A non-2xx reply keeps the raw text as
            // errorBody and never runs read.
            return Response(request, code, if (successful && text != null) read(text) else null, if (successful) null else text)
        } finally {
            // Runs after reading and on any exception, so the connection is released either way.
            connection.disconnect()
        }
    }

    class Builder {
        private var cookies: CookieHandler? = null
        var sslSocketFactory: SSLSocketFactory? = null

        fun setCookiesStorage(cookies: CookieHandler) {
            this.cookies = cookies
        }

        fun build() = HttpClient(cookies, sslSocketFactory)
    }
}

/**
 * Example: httpClient { setCookiesStorage(jar) } gives a client that sends and stores cookies;
 * with no block the client has neither cookies nor a custom socket factory.
 */
fun httpClient(block: HttpClient.Builder.() -> Unit = {}) = HttpClient.Builder().apply(block).build()
