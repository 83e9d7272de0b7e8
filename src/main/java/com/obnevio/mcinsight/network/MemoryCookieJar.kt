/*
 * Holds OkHttp cookies in memory keyed only by name, so a cookie replaces any earlier one of the
 * same name whatever its domain or path; headerValue joins them all, sorted by name.
 */
package com.obnevio.mcinsight.network

import java.util.concurrent.ConcurrentHashMap

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

internal class MemoryCookieJar : CookieJar {
    private val cookies = ConcurrentHashMap<String, Cookie>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach { this.cookies[it.name] = it }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        cookies.values.filter { it.matches(url) }

    fun value(name: String): String? = cookies[name]?.value

    fun headerValue(): String = cookies.values.sortedBy { it.name }.joinToString("; ") { "${it.name}=${it.value}" }
}
