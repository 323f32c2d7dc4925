/*
 * Checks how the manager hands out service URLs from a map fetched from the backend, skips URLs
 * that were invalidated, and fetches again after failures. The TestServer counts every fetch and
 * can switch to failing answers. A fake clock lets the tests move uptime on without waiting. The
 * system property pointing at the server is set right after the manager is built, before any URL
 * is asked for.
 */
package com.zalsavel.payments.android.readers.core.network.service

import com.zalsavel.TestServer
import com.zalsavel.android.commons.network.Services
import com.zalsavel.android.commons.util.PlatformClock
import com.zalsavel.android.commons.util.PlatformInfo
import com.zalsavel.android.net.httpClient
import com.zalsavel.payments.android.core.AppInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ServiceUrlsManagerImplTest {
    private var fetches = 0
    private var failing = false

    // A failing answer is HTTP 200 whose body reports another code.
    private val server = TestServer {
        fetches++
        200 to if (failing) """{"code":503}""" else """{"code":200,"payload":{"payments":["http://a.test/","http://b.test/"]}}"""
    }
    private val clock = object : PlatformClock {
        override var uptimeMillis = 1_000L
    }
    /**
     * The property is set after construction; the later fetches reach the test server.
     */
    private val manager = ServiceUrlsManagerImpl(AppInfo("test"), PlatformInfo(), clock, httpClient(), ResponseParser.create())
        .also { System.setProperty("zalsavel.backend", server.url) }

    /**
     * The path is joined with its double and trailing slashes dropped.
     */
    private fun url() = manager.getUrl(Services.Payments).url("/v1//charges/")

    @After
    fun stop() = server.close()

    @Test
    fun invalidatedUrlIsSkippedByLaterHandlesForFifteenMinutes() {
        val handle = manager.getUrl(Services.Payments)
        assertEquals("http://a.test/v1/charges", handle.url("/v1//charges/"))
        handle.invalidate()
        // The invalidated handle keeps its URL; only handles taken later skip it.
        assertEquals("http://a.test/v1/charges", handle.url("/v1//charges/"))
        assertEquals("http://b.test/v1/charges", url())
        // At exactly 15 minutes the URL is still skipped, and one millisecond later it is back.
        clock.uptimeMillis += TimeUnit.MINUTES.toMillis(15)
        assertEquals("http://b.test/v1/charges", url())
        clock.uptimeMillis += 1
        assertEquals("http://a.test/v1/charges", url())
        // All of these were served from a single fetch.
        assertEquals(1, fetches)
        // The map has no entry for refunds.
        assertThrows(IOException::class.java) { manager.getUrl(Services.Refunds).url("x") }
    }

    @Test
    fun failedFetchKeepsTheOldMapAndRetriesAfterFiveToThirtySeconds() {
        manager.getUrl(Services.Payments).apply { url("x") }.invalidate()
        failing = true
        // Six hours on, the next call fetches again.
        clock.uptimeMillis += TimeUnit.HOURS.toMillis(6)
        // The old map is used again, with its failure marks cleared.
        assertEquals("http://a.test/v1/charges", url())
        assertEquals(2, fetches)
        // 4 999 ms after the failed fetch, no new fetch is made.
        clock.uptimeMillis += 4_999
        url()
        assertEquals(2, fetches)
        // At 30 000 ms after the failure, a fetch is made again.
        clock.uptimeMillis += 25_001
        url()
        assertEquals(3, fetches)
    }

    @Test
    fun withEveryUrlBlockedTheNextCallFetchesAgain() {
        manager.getUrl(Services.Payments).apply { url("x") }.invalidate()
        // The first invalidation blocked a.test, so this handle gets b.test and blocks it too.
        manager.getUrl(Services.Payments).apply { url("x") }.invalidate()
        // With both URLs blocked, the call throws without fetching.
        assertThrows(IOException::class.java) { url() }
        assertEquals(1, fetches)
        assertEquals("http://a.test/v1/charges", url())
        assertEquals(2, fetches)
    }
}
