package com.obnevio.mcinsight

import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.obnevio.mcinsight.stubs.AndroidKeyStoreStandIn
import org.junit.rules.ExternalResource

/** The host's part before MainActivity starts in a test: the keystore stand-in and a test WorkManager. */
class TestHost : ExternalResource() {
    override fun before() {
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
    }
}
