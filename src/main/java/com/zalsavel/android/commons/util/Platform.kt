/*
 * Device facts behind small types: PlatformClock gives uptime, with its System companion reading
 * SystemClock. PlatformInfo defaults to the build's OS release and model.
 */
package com.zalsavel.android.commons.util

import android.os.Build
import android.os.SystemClock

interface PlatformClock {
    val uptimeMillis: Long

    companion object System : PlatformClock {
        override val uptimeMillis get() = SystemClock.uptimeMillis()
    }
}

class PlatformInfo(
    val osVersion: String = Build.VERSION.RELEASE,
    val model: String = Build.MODEL,
)
