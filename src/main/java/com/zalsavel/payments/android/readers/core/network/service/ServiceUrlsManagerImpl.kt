/*
 * Maps each service to a base URL taken from a list the backend returns, and lets callers mark a
 * URL as failing so that later lookups pick the next URL for that service. getUrl returns a handle
 * that, on first use, calls getOrFetchUrlForService. That method reuses the cached map while
 * nextRequest is still ahead, and otherwise POSTs platform and SDK details through doRequest. The
 * map and nextRequest are guarded by lock, while the per-URL invalid marks are read and changed
 * under the map's own monitor. When every URL of a service is being skipped, nextRequest is reset
 * so that the next lookup fetches again.
 */
package com.zalsavel.payments.android.readers.core.network.service

import com.zalsavel.android.auth.services.MobileServiceImpl
import com.zalsavel.android.commons.network.ServiceUrl
import com.zalsavel.android.commons.network.ServiceUrlsManager
import com.zalsavel.android.commons.network.Services
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.commons.util.PlatformClock
import com.zalsavel.android.commons.util.PlatformInfo
import com.zalsavel.android.net.ContentType
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.HttpUrl
import com.zalsavel.android.net.RequestBody
import com.zalsavel.android.net.httpClient
import com.zalsavel.android.net.request
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.readers.core.network.InMemoryCookieJar
import com.zalsavel.payments.android.readers.core.network.addTrustManager
import com.zalsavel.payments.android.readers.core.network.putPlatformInfo
import com.zalsavel.payments.android.readers.core.network.putSdkInfo
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max

class ServiceUrlsManagerImpl(
    private val appInfo: AppInfo,
    private val platformInfo: PlatformInfo,
    private val clock: PlatformClock,
    private val httpClient: HttpClient,
    private val parser: ResponseParser,
) : ServiceUrlsManager {

    constructor(
        appInfo: AppInfo,
        platformInfo: PlatformInfo,
        clock: PlatformClock,
    ) : this(
        appInfo = appInfo,
        platformInfo = platformInfo,
        clock = clock,
        httpClient = httpClient {
            setCookiesStorage(InMemoryCookieJar())
            addTrustManager()
        },
        parser = ResponseParser.create()
    )

    /**
     * This is the uptime in millis after which a lookup fetches again; it starts at 0, so the
     * first lookup always fetches, and every write happens under lock.
     */
    @Volatile
    private var nextRequest = 0L
    /**
     * Maps a service key to its URLs in backend order and stays null until a fetch succeeds; it is
     * only ever replaced whole, so an identity check shows whether a newer fetch has landed.
     */
    private var services: Map<String, Array<ServiceUrlEntry>>? = null
    private val lock = ReentrantLock()

    override fun getUrl(service: Services): ServiceUrl {
        return ServiceUrlHandle(service)
    }

    private fun getOrFetchUrlForService(service: Services): HttpUrl? {
        val now = clock.uptimeMillis
        var urlPerHosts: Map<String, Array<ServiceUrlEntry>>? = null
        var hasUnexpiredUrls = false
        lock.withLock {
            if (services != null && nextRequest > now) {
                urlPerHosts = services
                hasUnexpiredUrls = true
            } else {
                // The fetch runs while lock is held, so concurrent lookups wait for this one
                // request instead of each sending their own.
                val serviceResponse = doRequest()
                val mappedServices = serviceResponse?.payload?.entries
                    ?.map { entry ->
                        entry.key to entry.value.map {
                            ServiceUrlEntry(HttpUrl.parse(it))
                        }.toTypedArray()
                    }
                    ?.toMap()

                if (mappedServices == null || mappedServices.isEmpty()) {
                    // Retry after a short randomized delay
                    nextRequest = max(RETRY_MIN_INTERVAL, (Math.random() * 100000).toLong() % RETRY_MAX_INTERVAL) + now
                } else {
                    nextRequest = now + SERVICE_URLS_REQUEST_INTERVAL
                    services = mappedServices
                    hasUnexpiredUrls = true
                }

                // After a failed fetch this is the older map, which may be null, and
                // hasUnexpiredUrls stays false, so the marks are cleared below.
                urlPerHosts = services
            }
        }

        // This is null only when no fetch has ever succeeded, and the handle turns that into an
        // IOException.
        val loadedUrlPerHosts = urlPerHosts ?: return null
        val urls = loadedUrlPerHosts[service.key] ?: throw IOException("Unknown service ${service.key}")

        val serviceUrl: HttpUrl? = synchronized(loadedUrlPerHosts) {
            if (hasUnexpiredUrls) {
                // Takes the first URL in order whose mark has lapsed, where -1 means never marked;
                // a URL marked at uptime 1000 gets invalidUntil 901000 and is skipped until uptime
                // passes that.
                urls.firstOrNull { it.invalidUntil < now }?.url
            } else {
                // On a stale map every mark is cleared and the first URL is used, so lookups keep
                // working from the last known list.
                loadedUrlPerHosts.values
                    .forEach { serviceUrls ->
                        serviceUrls.forEach { it.markValid() }
                    }
                urls.first().url
            }
        }

        if (serviceUrl == null) {
            lock.withLock {
                // A refetch is forced only if no other thread has replaced the map since this
                // lookup read it.
                if (loadedUrlPerHosts === services) {
                    nextRequest = now
                }
            }
        }

        return serviceUrl
    }

    private fun markUrlAsNotValid(service: Services, url: HttpUrl) {
        // Does nothing before the first successful fetch, and otherwise marks the matching URL in
        // whichever map is current now.
        val urlPerHosts = lock.withLock { services } ?: return

        // Under the map's monitor, where the marks are read and cleared.
        synchronized(urlPerHosts) {
            urlPerHosts[service.key]?.firstOrNull { it.url == url }
                ?.markInvalid(clock.uptimeMillis)
        }
    }

    private fun doRequest(): ServiceResponse? {
        val currentSdkRequestJson = JSONObject()
            .apply {
                putPlatformInfo(platformInfo)
                putSdkInfo(appInfo)
            }
            .toString()

        val httpRequest = request {
            url = PRODUCTION_URL
            method = HttpMethod.POST
            headers {
                header {
                    name = MobileServiceImpl.API_VERSION_HEADER_NAME
                    value = MobileServiceImpl.API_VERSION.toString()
                }
            }
            body = RequestBody.from(
                ByteArrayInputStream(currentSdkRequestJson.toByteArray()),
                ContentType.APPLICATION_JSON
            )
        }

        Log.ServiceUrls.d("App -> Backend $currentSdkRequestJson")

        return try {
            val httpResponse = httpClient.executeRequest(httpRequest)
            if (httpResponse.isSuccessful) {
                Log.ServiceUrls.d("App <- Backend ${httpResponse.body}")

                val body = httpResponse.body
                val serviceResponse = if (body != null) parser.parse(body) else null

                // Only a parsed payload with code 200 counts; a missing body, any other code or an
                // unsuccessful response gives null, which the caller treats as a failed fetch.
                if (serviceResponse?.code == 200) {
                    serviceResponse
                } else {
                    null
                }
            } else {
                if (httpResponse.errorBody != null) {

                    Log.ServiceUrls.e("App <- Backend ${httpResponse.errorBody}")
                } else if (httpResponse.body != null) {

                    Log.ServiceUrls.e("App <- Backend ${httpResponse.body}")
                }
                Log.ServiceUrls.e("Service Urls request failed: ${httpResponse.code}")
                null
            }
        } catch (ex: IOException) {
            // Only IOException is caught here, so other exceptions from the client or the parser
            // propagate to the lookup.
            Log.ServiceUrls.e("Can't fetch service urls", ex)

            null
        }
    }

    private inner class ServiceUrlHandle(
        private val service: Services
    ) : ServiceUrl {
        /**
         * Resolved once per handle on the first url() call without synchronization; if it throws,
         * no value is stored and the next call tries again.
         */
        private val urlLazy = lazy(LazyThreadSafetyMode.NONE) {
            getOrFetchUrlForService(service) ?: throw IOException("No url for service ${service.key}")
        }

        override fun url(path: String): String {
            val url = urlLazy.value
            // Empty and blank pieces are dropped, so "/v1//payments/" becomes the segments v1 and
            // payments.
            val sanitizedPath = path.split('/').filter { it.isNotBlank() }
            return url.newBuilder()
                .pathSegments(*sanitizedPath.toTypedArray())
                .build()
                .url
        }

        override fun invalidate() {
            // Does nothing if url() was never called, and the stored value is kept, so this handle
            // keeps returning the same URL and only handles created later see the switch.
            if (urlLazy.isInitialized()) {
                markUrlAsNotValid(service, urlLazy.value)
            }
        }
    }

    private class ServiceUrlEntry(
        val url: HttpUrl,
        var invalidUntil: Long = -1
    ) {
        fun markInvalid(now: Long) {
            // The URL is skipped for 15 minutes from now.
            invalidUntil = now + URL_SWITCH_INTERVAL
        }

        fun markValid() {
            invalidUntil = -1
        }
    }
}
