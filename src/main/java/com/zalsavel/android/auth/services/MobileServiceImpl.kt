/*
 * Fetches the service URL list from a fixed mobile host. getServiceUrls resolves the base URL
 * through getBaseUrl, adds the serviceurls path segment, and sends a JSON POST that carries the
 * API version header. The HTTP call runs inside Result.wrap.
 */
package com.zalsavel.android.auth.services

import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.dto.ServiceUrlsResponsePayload
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.HttpUrl
import com.zalsavel.android.net.Response
import com.zalsavel.android.net.request

class MobileServiceImpl(private val httpClient: HttpClient,
                        private val isDebug: Boolean) : MobileService {


    companion object {
        const val API_VERSION_HEADER_NAME = "API-Version"
        const val API_VERSION = 22

        const val DEBUG_URL = "https://mobile.sandbox.example/mobile/"
        const val RELEASE_URL = "https://mobile.service.example/mobile/"
    }

    private fun getBaseUrl(): String {
        // A zalsavel.backend system property takes precedence over isDebug and gets "/mobile/"
        // appended, so a value X becomes X/mobile/. Without the property, isDebug picks DEBUG_URL
        // or RELEASE_URL.
        return System.getProperty("zalsavel.backend")?.let { "$it/mobile/" } ?: if (isDebug) DEBUG_URL else RELEASE_URL
    }

    override fun getServiceUrls(requestPayload: ClientInfo): Result<Response<ServiceUrlsResponsePayload>> {
        return Result.wrap {
            val request = request {
                url = HttpUrl.parse(getBaseUrl())
                        .newBuilder()
                        .pathSegments("serviceurls")
                        .build()
                method = HttpMethod.POST
                headers {
                    // The header value is the text "22", taken from API_VERSION.
                    put(API_VERSION_HEADER_NAME, API_VERSION.toString())
                }
                jsonBody {
                    entity = requestPayload
                }
            }

            httpClient.executeRequest(request, ServiceUrlsResponsePayload::class)
        }
    }
}
