/*
 * Sends ClientInfo to the API host and decodes the reply into the payload type each call expects.
 * Both public calls go through doRequest. It first asks the ServiceUriRepository for the base URL,
 * then builds a JSON POST under resources/mobile/<segment> with version headers and headers
 * derived from the TokenManager, and runs it on the HttpClient. The repository is state shared
 * across calls: a server-error status makes doRequest pass the request's URL back to it through
 * invalidateUrl.
 */
package com.zalsavel.android.auth.services

import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.TokenManager
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.dto.RevisitResponsePayload
import com.zalsavel.android.auth.dto.UserConfigResponsePayload
import com.zalsavel.android.auth.repository.ServiceUriRepository
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.Response
import com.zalsavel.android.net.request

class ApiServiceImpl(private val httpClient: HttpClient,
                     private val tokenManager: TokenManager,
                     private val serviceUriRepository: ServiceUriRepository): ApiService {
    override fun revisit(requestPayload: ClientInfo): Result<Response<RevisitResponsePayload>> {
        return doRequest(requestPayload, "revisit")
    }

    override fun getConfigData(requestPayload: ClientInfo): Result<Response<UserConfigResponsePayload>> {
        return doRequest(requestPayload, "configdata")
    }

    /**
     * It is inline and reified so that T::class can name the decode type. For example, revisit
     * passes "revisit" and gets back Response<RevisitResponsePayload>.
     */
    private inline fun <reified T : Any> doRequest(requestPayload: ClientInfo, pathSegment: String): Result<Response<T>> {
        return serviceUriRepository.getApiServiceUrl().flatMap { baseUrl ->
            val request = request {
                url = baseUrl.newBuilder()
                        .pathSegments("resources", "mobile", pathSegment)
                        .build()
                method = HttpMethod.POST
                jsonBody {
                    entity = requestPayload
                }
                headers {
                    putAll(apiVersionHeaders + authHeaders(tokenManager))
                }
            }

            Result.wrap {
                val response = httpClient.executeRequest(request, T::class)
                // A server error marks the current API host as unusable
                if (response.code in 500..600) {
                    serviceUriRepository.invalidateUrl(response.request.url)
                }
                response
            }
        }
    }
}
