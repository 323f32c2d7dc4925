/*
 * Checks that the API service reaches the backend at URLs it first fetches from the mobile
 * service-URL endpoint, and how it answers with and without an access token. The
 * "zalsavel.backend" system property is set just before the services are created, pointing them at
 * either the BackendStub or a TestServer built in the test.
 */
package com.zalsavel.android.auth.services

import com.zalsavel.TestServer
import com.zalsavel.android.auth.TokenManager
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.repository.ServiceUriRepository
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.HttpUrl
import com.zalsavel.android.net.httpClient
import com.zalsavel.android.net.request
import com.zalsavel.backend.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthServicesTest {
    private val backend = BackendStub()
    private val httpClient = httpClient()
    private val clientInfo = ClientInfo("com.renmefen.ordermanager", "1.0")
    private val tokenManager = TokenManager()

    private fun apiService(backendUrl: String): ApiService {
        System.setProperty("zalsavel.backend", backendUrl)
        // The ServiceUriRepository gets the API base URL from the "api" list of the service-URL
        // answer, as the last test's server shows.
        return ApiService.create(httpClient, tokenManager, ServiceUriRepository(MobileService.create(httpClient, false), clientInfo))
    }

    @After
    fun stop() = backend.close()

    @Test
    fun serviceUrlsComeFromTheBackend() {
        System.setProperty("zalsavel.backend", backend.url)
        val response = MobileService.create(httpClient, false).getServiceUrls(clientInfo).get()
        // The stub lists its own URL, with a trailing slash, as the only API address.
        assertEquals(listOf("${backend.url}/"), response.body!!.payload!!["api"])
    }

    @Test
    fun revisitAndConfigDataAnswerOnlyTheSignedInToken() {
        val api = apiService(backend.url)
        // No access token has been set yet, so the stub answers 401.
        assertEquals(401, api.revisit(clientInfo).get().code)

        // The token is taken from the stub's /oauth/token answer, sent with the API version
        // headers and the client info as JSON, and its raw body is stored.
        tokenManager.accessToken = httpClient.executeRequest(request {
            url = HttpUrl.parse("${backend.url}/oauth/token")
            method = HttpMethod.POST
            headers { putAll(apiVersionHeaders) }
            jsonBody { entity = clientInfo }
        }).body
        assertEquals("Renmefen Demo Shop", api.revisit(clientInfo).get().body!!.merchantName)
        val config = api.getConfigData(clientInfo).get().body!!
        assertEquals("EUR", config.currency)
        assertEquals(5000L, config.limits.getValue("CONTACTLESS_EMV").maxTransactionAmount)
    }

    @Test
    fun serverErrorMakesTheNextCallFetchTheApiUrlAgain() {
        var fetches = 0
        // lateinit lets the handler read server.url; the handler only runs on a request, after the
        // assignment.
        lateinit var server: TestServer
        server = TestServer { path ->
            if (path == "/mobile/serviceurls") {
                fetches++
                200 to """{"code":200,"payload":{"api":["${server.url}/"]}}"""
            } else {
                503 to "down"
            }
        }
        // use closes this server at the end; the @After method closes only the BackendStub.
        server.use {
            val api = apiService(server.url)
            assertEquals(503, api.revisit(clientInfo).get().code)
            assertEquals(503, api.getConfigData(clientInfo).get().code)
            // One fetch came before each call, because the 503 of the first call made the second
            // fetch the URL list again.
            assertEquals(2, fetches)
        }
    }
}
