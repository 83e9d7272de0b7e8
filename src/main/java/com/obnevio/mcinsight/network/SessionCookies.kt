/*
 * An OkHttp interceptor that owns the session cookies: replace seeds them from a Cookie header,
 * each request gets them as one Cookie header, and each Set-Cookie in a response overwrites the
 * value by name, so headerValue afterwards reflects refreshed cookies.
 */
package com.obnevio.mcinsight.network

import okhttp3.Cookie
import okhttp3.Interceptor
import okhttp3.Response

internal class SessionCookies : Interceptor {
    private val values = linkedMapOf<String, String>()

    @Synchronized
    fun replace(header: String) {
        values.clear()
        header.split(';').forEach { part ->
            val separator = part.indexOf('=')
            // separator > 0 drops parts with no '=' or an empty name, e.g. "abc" or "=x".
            if (separator > 0) {
                values[part.substring(0, separator).trim()] = part.substring(separator + 1).trim()
            }
        }
    }

    @Synchronized
    fun headerValue(): String = values.entries.joinToString("; ") { "${it.key}=${it.value}" }

    override fun intercept(chain: Interceptor.Chain): Response {
        val cookieValue = headerValue()
        val request = chain.request().newBuilder()
            .apply { if (cookieValue.isNotBlank()) header("Cookie", cookieValue) }
            .build()
        val response = chain.proceed(request)
        response.headers("Set-Cookie").forEach { header ->
            Cookie.parse(request.url, header)?.let { cookie ->
                synchronized(this) { values[cookie.name] = cookie.value }
            }
        }
        return response
    }
}
