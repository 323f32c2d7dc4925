package com.zalsavel.android.auth.repository

import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.services.MobileService
import com.zalsavel.android.net.HttpUrl

/**
 * Supplies the API host from the service URL map, fetched once and kept until a call through it
 * fails.
 */
class ServiceUriRepository(private val mobileService: MobileService, private val clientInfo: ClientInfo) {
    private var apiUrl: HttpUrl? = null

    @Synchronized
    fun getApiServiceUrl(): Result<HttpUrl> {
        apiUrl?.let { return Result.Success(it) }
        return mobileService.getServiceUrls(clientInfo).flatMap { response ->
            Result.wrap { HttpUrl.parse(response.body!!.payload!!.getValue("api").first()).also { apiUrl = it } }
        }
    }

    @Synchronized
    fun invalidateUrl(url: HttpUrl) {
        if (apiUrl?.let { url.url.startsWith(it.url) } == true) {
            apiUrl = null
        }
    }
}
