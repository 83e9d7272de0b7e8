package com.obnevio.mcinsight.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.obnevio.mcinsight.data.PortfolioCodec
import com.obnevio.mcinsight.network.NeteaseDataClient
import com.obnevio.mcinsight.network.SessionExpiredException
import com.obnevio.mcinsight.security.SecureStore
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Daily refresh of the stored session's portfolio, kept the way AppViewModel.sync keeps it.
 */
class BusinessSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val store = SecureStore(applicationContext)
        val cookie = store.get("netease_cookie") ?: return Result.success()
        return try {
            val result = NeteaseDataClient().fetchPortfolio(cookie)
            store.put("netease_cookie", result.cookieHeader)
            store.saveAccount(store.get("netease_email").orEmpty(), result.portfolio.user.nickname, result.cookieHeader)
            store.put("portfolio_cache", PortfolioCodec.encode(result.portfolio))
            Result.success()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: SessionExpiredException) {
            store.clearSession()
            Result.failure()
        } catch (_: Exception) {
            Result.retry()
        }
    }

    companion object {
        private const val WORK_NAME = "business_sync"

        fun configure(context: Context, enabled: Boolean) {
            val workManager = WorkManager.getInstance(context)
            if (!enabled) {
                workManager.cancelUniqueWork(WORK_NAME)
                return
            }
            val request = PeriodicWorkRequestBuilder<BusinessSyncWorker>(1, TimeUnit.DAYS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
