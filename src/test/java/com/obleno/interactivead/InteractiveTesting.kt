package com.obleno.interactivead

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.ad.core.AdSDK
import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adFetcher.model.Ad
import com.ad.core.companion.CompanionResourceType
import com.ad.core.module.AdBaseManagerForModules
import com.ad.core.module.AdDataForModules
import com.ad.core.module.MacroContext
import com.ad.core.module.ModuleEvent
import com.ad.core.module.ModuleManager
import com.obleno.common.AdPlayer
import com.obleno.common.analytics.AnalyticsLifecycle
import com.obleno.interactivead.config.ConfigInteractiveAd
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration

/** The ad manager side of the module events: records the ads the module adds. */
class FakeAdManager(override val adPlayer: AdPlayer? = null) : AdBaseManagerForModules {
    val added = mutableListOf<AdDataForModules>()
    override val ads: List<AdData> get() = added
    override val macroContext = MacroContext(false, "ifa-1")
    override val analyticsLifecycle: AnalyticsLifecycle? = null
    override fun addAd(ad: AdDataForModules) {
        added += ad
    }
}

class FakeAd(override val adParametersString: String?, override val id: String? = "ad-1") : AdDataForModules {
    override val companionResource: String? = null
    override val companionResourceType: CompanionResourceType? = null
    override val selectedCompanionVast: Ad.Companion? = null
    override val selectedCreativeForCompanion: String? = null
    override val hasFoundCompanion = false
    override val allCompanions = emptyList<Ad.Companion>()
}

val app: Application get() = RuntimeEnvironment.getApplication()

/** Starts the module with its zero-config defaults and the tracking stub. */
fun startModule(listener: InteractivityListener? = null, manager: FakeAdManager = FakeAdManager()): FakeAdManager {
    StubServer.start()
    AdSDK.applicationContext = app
    InteractivityManager.uninitialize()
    InteractivityManager.initialize(InteractivityManager.validatedConfiguration(ConfigInteractiveAd()), null)
    listener?.let { InteractivityManager.setInteractivityListener(manager, it) }
    return manager
}

/** Sends the ad's module events as an ad manager does: initialized, then playing. */
fun playAd(manager: FakeAdManager, adParametersJson: String, ad: FakeAd = FakeAd(Uri.encode(adParametersJson))): FakeAd {
    ModuleManager.post(ModuleEvent(AdEvent.Type.State.Initialized, ad, manager))
    ModuleManager.post(ModuleEvent(AdEvent.Type.State.DidStartPlaying, ad, manager))
    idle()
    return ad
}

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun nextStartedActivity(): Intent? = shadowOf(app).nextStartedActivity

fun trackingHits(evt: String) = StubServer.requests.count { it.path == "/interactive/track" && it.query?.contains("evt=$evt") == true }

fun waitFor(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    return condition()
}
