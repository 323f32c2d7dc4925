/*
 * Builds every SDK part once from the application context and wires them together. One HTTP
 * client, with its cookie jar, serves the service-URI lookup, the API service and callBackend. The
 * profile state feeds the validator, and one configuration manager feeds both the gratuity and
 * installment managers. The screens reach all of this through Instance, so init must run before
 * any of them reads it. callBackend asks the URL manager for a service URL on each call and marks
 * that URL bad after an I/O failure or a 5xx answer.
 */
package com.zalsavel.payments.android.sdk

import android.content.Context
import com.zalsavel.android.auth.TokenManager
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.auth.repository.ServiceUriRepository
import com.zalsavel.android.auth.services.ApiService
import com.zalsavel.android.auth.services.MobileService
import com.zalsavel.android.auth.services.apiVersionHeaders
import com.zalsavel.android.auth.services.authHeaders
import com.zalsavel.android.commons.network.Services
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.PlatformClock
import com.zalsavel.android.commons.util.PlatformInfo
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.HttpUrl
import com.zalsavel.android.net.Response
import com.zalsavel.android.net.httpClient
import com.zalsavel.android.net.request
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.payment.GratuityManagerImpl
import com.zalsavel.payments.android.payment.InstallmentManagerImpl
import com.zalsavel.payments.android.payment.PaymentMethodValidatorImpl
import com.zalsavel.payments.android.payment.configuration.PaymentConfigurationManager
import com.zalsavel.payments.android.payment.refunds.RefundsManager
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.Translations
import com.zalsavel.payments.android.readers.core.network.InMemoryCookieJar
import com.zalsavel.payments.android.readers.core.network.addTrustManager
import com.zalsavel.payments.android.readers.core.network.service.ServiceUrlsManagerImpl
import com.zalsavel.payments.android.readers.stub.CardReaderStub
import java.io.IOException
import kotlin.reflect.KClass

/**
 * The SDK's parts, made once from the app's Context and joined here.
 */
class ZalsaVelSDK private constructor(context: Context) {
    /**
     * Every network user in this class goes through this one client, so cookies set by one
     * service's answers are sent on the others' requests.
     */
    internal val httpClient = httpClient {
        setCookiesStorage(InMemoryCookieJar())
        addTrustManager()
    }
    private val appInfo = AppInfo(context.packageName)
    internal val clientInfo = ClientInfo(appInfo.packageName, appInfo.sdkVersion)
    internal val tokenManager = TokenManager()
    /**
     * The service-URI repository talks through the same client and identifies the app with
     * clientInfo.
     */
    internal val serviceUriRepository = ServiceUriRepository(MobileService.create(httpClient, false), clientInfo)
    internal val apiService = ApiService.create(httpClient, tokenManager, serviceUriRepository)
    /**
     * Source of the per-service URLs that callBackend asks for on each call.
     */
    private val serviceUrlsManager = ServiceUrlsManagerImpl(appInfo, PlatformInfo(), PlatformClock.System)
    internal val translations = Translations(context)
    /**
     * Shared by the gratuity and installment managers below, so both read one configuration.
     */
    internal val configurationManager = PaymentConfigurationManager()

    /**
     * The signed-in account's config, null while signed out.
     */
    internal val profile = MutableState.create<UserConfig?>(null)

    /**
     * The validator is handed the same state object as profile, so it reads whichever config
     * sign-in has stored there.
     */
    @Suppress("UNCHECKED_CAST")
    internal val validator = PaymentMethodValidatorImpl(profile as State<UserConfig>, translations)
    /**
     * Both managers run their work on the background events loop; the readers screen registers
     * readers with them by tag.
     */
    internal val gratuityManager = GratuityManagerImpl(configurationManager, translations, EventsLoop.Background)
    internal val installmentManager = InstallmentManagerImpl(configurationManager, translations, EventsLoop.Background)
    /**
     * Properties initialize in declaration order, so while these two constructors run with this,
     * pairedReaders and connectedReaders below are still unset.
     */
    val refundsManager = RefundsManager(this)
    val user = User(this)

    /**
     * The paired readers, and those of them connected, by tag.
     */
    val pairedReaders = CardReaderStub.paired()
    /**
     * The readers screen fills and empties this map, and the payment screen takes its first value.
     * A mutableMapOf keeps insertion order, so that value is the earliest reader still connected.
     */
    internal val connectedReaders = mutableMapOf<String, Reader>()

    /**
     * Calls a backend service with the signed-in user's token: GET, or POST of the entity as JSON. A
     * URL that cannot be reached or answers a server error is reported, so later calls take another.
     */
    internal fun <T : Any> callBackend(service: Services, path: String, type: KClass<T>, entity: Any? = null): Response<T> {
        val serviceUrl = serviceUrlsManager.getUrl(service)
        try {
            val response = httpClient.executeRequest(request {
                url = HttpUrl.parse(serviceUrl.url(path))
                // A null entity selects GET with no body; any non-null entity is POSTed as JSON.
                method = if (entity == null) HttpMethod.GET else HttpMethod.POST
                // For a key present in both maps, Map.plus keeps the value from authHeaders.
                headers { putAll(apiVersionHeaders + authHeaders(tokenManager)) }
                if (entity != null) jsonBody { this.entity = entity }
            }, type)
            // The response is returned either way, so callers judge success themselves. For
            // example, a 503 invalidates the URL and is still returned, while a 404 leaves the URL
            // in use.
            if (response.code >= 500) serviceUrl.invalidate()
            return response
        } catch (e: IOException) {
            // The URL is marked before the exception goes on to the caller, which must catch it.
            serviceUrl.invalidate()
            throw e
        }
    }

    companion object {
        /**
         * Reading this before init throws UninitializedPropertyAccessException. A second init
         * replaces it, while screens that already stored the old instance keep using that one.
         */
        lateinit var Instance: ZalsaVelSDK

        @JvmStatic
        fun init(context: Context) {
            // The application context is kept, so the SDK, which lives in this companion for the
            // whole process, holds no Activity.
            Instance = ZalsaVelSDK(context.applicationContext)
        }
    }
}
