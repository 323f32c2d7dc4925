/*
 * Shared header maps: the API version header, and a Bearer Authorization header built from the
 * token manager's current token.
 */
package com.zalsavel.android.auth.services

import com.zalsavel.android.auth.TokenManager

val apiVersionHeaders = mapOf(MobileServiceImpl.API_VERSION_HEADER_NAME to MobileServiceImpl.API_VERSION.toString())

fun authHeaders(tokenManager: TokenManager) = mapOf("Authorization" to "Bearer ${tokenManager.accessToken}")
