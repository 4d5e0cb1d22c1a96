package io.didomi.sdk

import android.os.Looper
import fr.synonia.nrj.BaseApplication
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app again (as after a restart, keeping its preferences) and waits for the consent SDK. */
fun restartAppAndAwaitConsentSdk(): Didomi {
    Didomi.clearInstance()
    (RuntimeEnvironment.getApplication() as BaseApplication).onCreate()
    return awaitConsentSdk()
}

fun awaitConsentSdk(): Didomi {
    val didomi = Didomi.getInstance()
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (didomi.isReady) {
            drainConsentExecutor()
            return didomi
        }
        Thread.sleep(10)
    }
    fail("The consent SDK did not get ready")
    return didomi
}

/** Lets the SDK's background thread finish what it was given. */
fun drainConsentExecutor() {
    val done = java.util.concurrent.CountDownLatch(1)
    DidomiExecutor.getInstance().execute { done.countDown() }
    done.await(10, java.util.concurrent.TimeUnit.SECONDS)
    shadowOf(Looper.getMainLooper()).idle()
}
