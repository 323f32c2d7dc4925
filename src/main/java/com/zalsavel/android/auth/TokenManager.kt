package com.zalsavel.android.auth

/**
 * Keeps the access token that the sign-in issued.
 */
class TokenManager {
    @Volatile
    var accessToken: String? = null
}
