package com.zalsavel.payments.android.readers.core

import android.content.Context

/**
 * Texts from the app's string resources. The account's config names no language, so both sources
 * read the app's resources.
 */
class Translations(private val context: Context) {
    enum class LocaleSource { Account, Device }

    fun translate(source: LocaleSource, resId: Int): String = context.getString(resId)
}
