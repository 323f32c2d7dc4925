/*
 * Defines the single call that posts ClientInfo and returns the service URL payload. Its create
 * factory builds a MobileServiceImpl, whose isDebug flag picks the host.
 */
package com.zalsavel.android.auth.services

import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.dto.ServiceUrlsResponsePayload
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.Response

interface MobileService {
    companion object {

        fun create(httpClient: HttpClient, isDebug: Boolean): MobileService {
            return MobileServiceImpl(httpClient, isDebug)
        }
    }

    fun getServiceUrls(requestPayload: ClientInfo): Result<Response<ServiceUrlsResponsePayload>>
}
