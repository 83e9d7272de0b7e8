/*
 * An IOException for a reply whose status was not accepted, naming endpoint, status and message.
 */
package com.obnevio.mcinsight.network

import java.io.IOException

class NeteaseApiException(
    endpoint: String,
    status: String,
    message: String,
) : IOException("$endpoint 请求失败（status=$status）：$message")
