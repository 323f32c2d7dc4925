package com.zalsavel.payments.android.core

/**
 * The app that embeds the SDK, and the SDK's own version.
 */
class AppInfo(val packageName: String, val sdkVersion: String = "1.0")
