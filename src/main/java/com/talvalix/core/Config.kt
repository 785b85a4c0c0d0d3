package com.talvalix.core

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Backend endpoints and shared constants.
 */
object Config {
    /** Base URL (ends with '/'). */
    const val BASE_URL = "https://courses.example/"

    /** Base URL parsed as an OkHttp [HttpUrl]; a malformed URL fails here. */
    val BASE_HTTP_URL: HttpUrl = BASE_URL.toHttpUrl()

    /** Value for the Origin header. */
    const val ORIGIN = "https://courses.example"

    /** Name of the CSRF cookie. */
    const val CSRF_COOKIE = "__Host-talvalix_csrf"
}
