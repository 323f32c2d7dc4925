package com.zalsavel.android.commons.util

/**
 * A tagged logger over android.util.Log that writes only while enabled.
 */
class Log private constructor(private val tag: String) {
    var enabled = false

    fun d(message: String) {
        if (enabled) android.util.Log.d(tag, message)
    }

    fun e(message: String, error: Throwable? = null) {
        if (enabled) android.util.Log.e(tag, message, error)
    }

    companion object {
        operator fun get(tag: String) = Log(tag)
    }
}
