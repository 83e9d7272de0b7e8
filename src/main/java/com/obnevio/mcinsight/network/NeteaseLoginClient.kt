package com.obnevio.mcinsight.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Known codes get fixed text; otherwise non-blank server text wins, else a fallback naming ret and
 * any detail.
 */
internal fun loginError(ret: Int, detail: String, server: String): String? = when (ret) {
    408 -> "已开启登录保护，请先在网易账号管家中完成验证"
    409, 410, 411, 412, 416, 417, 418, 419 -> "登录过于频繁，请稍后再试"
    413 -> "邮箱或密码错误"
    420 -> "账号不存在"
    421, 423, 427, 428 -> "账号存在安全风险，请先在浏览器中完成安全验证"
    438 -> "正在等待登录保护确认，请在网易账号管家中操作"
    441, 444, 445, 447 -> "需要安全验证，请先在浏览器中登录网易开发者平台"
    in 803..806 -> "安全验证计算失败，正在重试"
    else -> server.ifBlank { null } ?: "登录失败（ret=$ret${detail.ifBlank { null }?.let { ", dt=$it" } ?: ""}）"
}

/**
 * Signs in to the NetEase account service and hands back the session cookies it set, as one Cookie
 * header that holds NTES_SESS.
 */
class NeteaseLoginClient {
    suspend fun login(email: String, password: String): String = withContext(Dispatchers.IO) {
        val cookies = MemoryCookieJar()
        val client = defaultHttpClient().newBuilder().cookieJar(cookies).build()
        val body = JSONObject().put("email", email).put("password", password)
        var attempt = 1
        var reply = client.postJson(LOGIN_URL, body)
        // The 803..806 security checks fail now and then; they are tried again a few times.
        while (reply.intValue("ret") in 803..806 && attempt++ < MAX_ATTEMPTS) reply = client.postJson(LOGIN_URL, body)
        val ret = reply.intValue("ret")
        if (ret != SUCCESS || cookies.value("NTES_SESS") == null) {
            throw NeteaseLoginException(ret, loginError(ret, reply.optString("dt"), reply.optString("msg")).orEmpty())
        }
        cookies.headerValue()
    }

    private companion object {
        /** The sign-in service; the JVM property mcinsight.login.url points it elsewhere (the stand-in in stubs/). */
        val LOGIN_URL: String get() = System.getProperty("mcinsight.login.url", "https://dl.reg.163.com/dl/login")
        const val SUCCESS = 201
        const val MAX_ATTEMPTS = 3
    }
}
