/*
 * Shared HTTP and JSON helpers: a client factory with fixed timeouts, GET and POST wrappers that
 * both go through executeJson, and requireApiData, which turns a reply's status field into its
 * data, a SessionExpiredException or a NeteaseApiException.
 */
package com.obnevio.mcinsight.network

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

fun defaultHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .writeTimeout(30, TimeUnit.SECONDS)
    .callTimeout(90, TimeUnit.SECONDS)
    .build()

fun OkHttpClient.getJson(
    url: String,
    cookieHeader: String? = null,
): JSONObject = executeJson(Request.Builder().url(url).get().apply {
    header("Accept", "application/json")
    if (!cookieHeader.isNullOrBlank()) header("Cookie", cookieHeader)
}.build())

fun OkHttpClient.postJson(
    url: String,
    body: JSONObject,
    bearer: String? = null,
): JSONObject = executeJson(Request.Builder().url(url)
    .post(body.toString().toRequestBody(jsonMediaType))
    .apply {
        header("Accept", "application/json")
        if (!bearer.isNullOrBlank()) header("Authorization", "Bearer $bearer")
    }
    .build())

fun OkHttpClient.executeJson(request: Request): JSONObject {
    newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        // A non-2xx code throws with only the HTTP code in the message; a body that is not a JSON
        // object, an empty one included, throws a generic IOException.
        if (!response.isSuccessful) throw IOException("服务器请求失败（HTTP ${response.code}）")
        return runCatching { JSONObject(body) }
            .getOrElse { throw IOException("服务器返回了无法识别的数据") }
    }
}

fun JSONObject.requireApiData(endpoint: String): Any {
    val status = optString("status")
    // Status is read as a string, so a numeric 200 and the text "200" both pass; a missing data
    // field yields JSONObject.NULL, which asObject and asArray turn into empty containers.
    if (status in setOf("200", "201", "ok", "OK", "Ok")) return opt("data") ?: JSONObject.NULL
    if (status == "401" || status == "no_login") throw SessionExpiredException()
    throw NeteaseApiException(endpoint, status.ifBlank { "空" }, optString("msg").ifBlank { "未返回错误说明" })
}

fun Any.asObject(): JSONObject = this as? JSONObject ?: JSONObject()

fun Any.asArray(): JSONArray = this as? JSONArray ?: JSONArray()
