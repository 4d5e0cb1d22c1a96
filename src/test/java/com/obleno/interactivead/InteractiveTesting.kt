package com.obleno.interactivead

import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.ad.core.AdSDK
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.module.AdBaseManagerForModules
import com.ad.core.module.ModuleLifecycleManager
import com.ad.core.streaming.AdManagerStreamingSettings
import com.ad.core.streaming.AdStreamManager
import com.obleno.common.AdPlayer
import com.obleno.common.CommonContext
import com.obleno.core.streaming.OblenoAdStreamManager
import com.obleno.core.zc.ZCManager
import com.obleno.interactivead.config.ConfigInteractiveAd
import com.obleno.testing.RecordingAdPlayer
import fr.synonia.nrj.runMainLooperUntil
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import stubserver.StubServer
import java.lang.reflect.Proxy
import java.time.Duration

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * The SDK as a host runs it: the interactive module registered and started from its zero-config
 * section, and a stream playing whose ad breaks bring interactive ads from the stub server.
 */
class InteractiveStream(listener: InteractivityListener? = null) {
    val player = RecordingAdPlayer()
    val stream: OblenoAdStreamManager
    private val hostListener: AdStreamManager.Listener

    init {
        AdSDK.applicationContext = app
        CommonContext.setMainContext(app)
        // The host app is on screen: an ad's actions wait for the foreground otherwise.
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_START)
        InteractivityManager.uninitialize()
        ModuleLifecycleManager.register(InteractivityManager)
        val zeroConfig = ZCManager.parseConfig("""{"modules":{"interactiveAd":{"maxMicOpen":12}}}""")!!
        InteractivityManager.initialize(zeroConfig.modules[InteractivityManager.moduleId] as ConfigInteractiveAd, null)
        stream = OblenoAdStreamManager(AdManagerStreamingSettings.Builder().adPlayerInstance(player).build())
        // The host hands its listener over for each ad break (the stream holds it weakly, so the host keeps it).
        hostListener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AdStreamManager.Listener::class.java)) { _, method, args ->
            if (method.name == "adBreakStarted" && listener != null) {
                InteractivityManager.setInteractivityListener(args[1] as AdBaseManager, listener)
            }
            null
        } as AdStreamManager.Listener
        stream.addListener(hostListener)
        stream.play("${StubServer.BASE}/stream/nrj")
        runMainLooperUntil { player.loaded.isNotEmpty() }
        open = this
    }

    /** Stops the stream and the module, as the host does when it leaves. */
    fun close() {
        stream.cleanup()
        InteractivityManager.uninitialize()
        ModuleLifecycleManager.modulesMap.remove(InteractivityManager.moduleId)
    }

    companion object {
        private var open: InteractiveStream? = null

        fun closeOpen() {
            open?.close()
            open = null
        }
    }

    /** An ad break whose ad carries these interactive ad parameters; returns its manager once it plays. */
    fun playAd(adParametersJson: String, adId: String = "50"): AdBaseManagerForModules {
        val vast = "${StubServer.BASE}/interactive/vast?id=$adId&adParameters=${Uri.encode(adParametersJson)}"
        player.emitMetadata(AdPlayer.MetadataItem("url", "duration=30&adId=$adId&interactiveUrl=${Uri.encode(vast)}"))
        val breakManager = stream.currentAdBaseManager as AdBaseManagerForModules
        runMainLooperUntil { breakManager.ads.isNotEmpty() }
        idle()
        return breakManager
    }
}

/** A quiet phone, then a shake: 10 accelerometer samples over the 13 m/s² threshold in 0.3 s. */
fun shake() {
    val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        ?: ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(sensorManager).addSensor(it) }
    listOf(9.8f to 0L, 9.8f to 20L).plus((1..10).map { 15f to 40L + it * 33L }).forEach { (x, ms) ->
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(accelerometer).setValues(floatArrayOf(x, 0f, 0f)).setTimestamp(ms * 1_000_000).build())
    }
}

/** Lets the accelerometer exist before an ad's detector looks for it. */
fun addAccelerometer() {
    val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
}

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun nextStartedActivity(): Intent? = shadowOf(app).nextStartedActivity

fun trackingHits(evt: String) = StubServer.requests.count { it.path == "/interactive/track" && it.query?.contains("evt=$evt") == true }

fun waitFor(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    return condition()
}
