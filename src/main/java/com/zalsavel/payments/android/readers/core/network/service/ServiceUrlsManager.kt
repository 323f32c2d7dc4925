/*
 * Holds the endpoint that the service URL list is fetched from, a logger for that fetch, and the
 * timing rules the manager follows: how long a failing URL is skipped, how long a fetched list
 * lasts, and the bounds on the retry delay.
 */
package com.zalsavel.payments.android.readers.core.network.service

import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.net.HttpUrl
import java.util.concurrent.TimeUnit

/**
 * The zalsavel.backend setting, when given, points the service URL fetch at that host.
 */
internal val PRODUCTION_URL
    get() = System.getProperty("zalsavel.backend")?.let { HttpUrl.parse("$it/mobile/serviceurls") } ?: RELEASE_SERVICE_URLS

private val RELEASE_SERVICE_URLS = HttpUrl.parse("https://mobile.izettlepay.com/mobile/serviceurls")

private val STAGING_URL = HttpUrl.parse("https://mobile.izettletest.com/mobile/serviceurls")

/**
 * Created on first access and then shared, with enabled set to true.
 */
internal val Log.Companion.ServiceUrls by lazy {
    Log["ServiceUrls"].apply { enabled = true }
}

internal val URL_SWITCH_INTERVAL = TimeUnit.MINUTES.toMillis(15)

internal val SERVICE_URLS_REQUEST_INTERVAL = TimeUnit.HOURS.toMillis(6)

internal val RETRY_MIN_INTERVAL = TimeUnit.SECONDS.toMillis(5)

internal val RETRY_MAX_INTERVAL = TimeUnit.SECONDS.toMillis(30)
