package com.zalsavel.android.commons.network

import java.io.IOException

/**
 * The backend services that the SDK calls, by their key in the service URL map.
 */
enum class Services(val key: String) {
    Payments("payments"),
    Refunds("refunds"),
}

interface ServiceUrl {
    @Throws(IOException::class)
    fun url(path: String): String

    /**
     * Reports the URL as failing, so that later lookups pick another one.
     */
    fun invalidate()
}

interface ServiceUrlsManager {
    fun getUrl(service: Services): ServiceUrl
}
