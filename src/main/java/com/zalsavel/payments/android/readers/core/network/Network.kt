/*
 * Networking helpers: an in-memory cookie store, a TLS socket factory built from the platform's
 * default trust store, and JSONObject extensions that add platform and SDK fields.
 */
package com.zalsavel.payments.android.readers.core.network

import com.zalsavel.android.commons.util.PlatformInfo
import com.zalsavel.android.net.HttpClient
import com.zalsavel.payments.android.core.AppInfo
import org.json.JSONObject
import java.net.CookieManager
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Keeps cookies in memory only.
 */
class InMemoryCookieJar : CookieManager()

/**
 * Trusts the platform's certificate authorities for HTTPS.
 */
fun HttpClient.Builder.addTrustManager() {
    val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }
        .trustManagers
    /**
     * Sets the builder's field, so this must run before build to take effect.
     */
    sslSocketFactory = SSLContext.getInstance("TLS").apply { init(null, trustManagers, null) }.socketFactory
}

fun JSONObject.putPlatformInfo(platformInfo: PlatformInfo) {
    // The platform value is always the literal Android; the OS version and model come from
    // PlatformInfo.
    put("platform", "Android")
    put("osVersion", platformInfo.osVersion)
    put("model", platformInfo.model)
}

fun JSONObject.putSdkInfo(appInfo: AppInfo) {
    put("app", appInfo.packageName)
    put("sdkVersion", appInfo.sdkVersion)
}
