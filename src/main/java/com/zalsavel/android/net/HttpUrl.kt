/*
 * Immutable URL string with value equality. parse takes any string as it is, and the builder
 * appends encoded path segments to make new URLs.
 */
package com.zalsavel.android.net

import java.net.URLEncoder

class HttpUrl private constructor(val url: String) {
    fun newBuilder() = Builder(url)

    class Builder internal constructor(private var url: String) {
        /**
         * Appends each segment, encoded, after the path so far.
         */
        fun pathSegments(vararg segments: String) = apply {
            url = url.trimEnd('/') + segments.joinToString("") { "/" + URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        }

        fun build() = HttpUrl(url)
    }

    override fun equals(other: Any?) = other is HttpUrl && other.url == url

    override fun hashCode() = url.hashCode()

    override fun toString() = url

    companion object {
        fun parse(url: String) = HttpUrl(url)
    }
}
