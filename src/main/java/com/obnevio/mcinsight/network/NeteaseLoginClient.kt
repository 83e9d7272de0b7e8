package com.obnevio.mcinsight.network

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
