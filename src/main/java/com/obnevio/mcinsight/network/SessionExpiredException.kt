/*
 * Thrown when a reply's status is 401 or no_login; sync loops rethrow it instead of turning it
 * into a warning.
 */
package com.obnevio.mcinsight.network

import java.io.IOException

class SessionExpiredException : IOException("登录已过期，请重新登录")
