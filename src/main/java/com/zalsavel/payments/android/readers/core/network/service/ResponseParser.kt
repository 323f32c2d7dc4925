/*
 * Parses service URL map JSON into ServiceUrlsResponsePayload with Gson; create is the only way to
 * get a parser.
 */
package com.zalsavel.payments.android.readers.core.network.service

import com.google.gson.Gson
import com.zalsavel.android.auth.dto.ServiceUrlsResponsePayload

typealias ServiceResponse = ServiceUrlsResponsePayload

class ResponseParser private constructor() {
    private val gson = Gson()

    /**
     * Empty input makes Gson return null, hence the nullable result.
     */
    fun parse(body: String): ServiceResponse? = gson.fromJson(body, ServiceResponse::class.java)

    companion object {
        fun create() = ResponseParser()
    }
}
