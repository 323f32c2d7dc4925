/*
 * Defines the contract for two POST calls that each send a ClientInfo payload and return a typed
 * Response inside a Result. Its create factory returns an ApiServiceImpl built from the given HTTP
 * client, token manager and service URL repository.
 */
package com.zalsavel.android.auth.services

import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.TokenManager
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.dto.RevisitResponsePayload
import com.zalsavel.android.auth.dto.UserConfigResponsePayload
import com.zalsavel.android.auth.repository.ServiceUriRepository
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.Response

interface ApiService {
    companion object {
        fun create(httpClient: HttpClient,
                   tokenManager: TokenManager,
                   serviceUriRepository: ServiceUriRepository): ApiService {
            return ApiServiceImpl(httpClient, tokenManager, serviceUriRepository)
        }
    }

    fun revisit(requestPayload: ClientInfo): Result<Response<RevisitResponsePayload>>

    fun getConfigData(requestPayload: ClientInfo): Result<Response<UserConfigResponsePayload>>
}
