package fr.synonia.nrj

import android.app.Application
import android.content.Context
import android.os.AsyncTask
import androidx.core.content.ContextCompat
import com.ad.core.AdSDK
import com.ad.core.multiprocess.internal.ProcessIpcModel
import com.ad.core.module.ModuleLifecycleManager
import com.obleno.common.CommonContext
import com.obleno.core.OblenoCoreManager
import com.obleno.core.adFetcher.OblenoAdRequest
import com.obleno.core.streaming.AfrConfig
import com.obleno.core.zc.ZCManager
import androidx.work.Configuration
import com.facebook.FacebookSdk
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.otto.Bus
import com.squareup.otto.ThreadEnforcer
import fr.synonia.auth.api.NRJAuth
import fr.synonia.auth.api.NRJAuthEnvironment
import fr.synonia.auth.api.NRjAuthAppConfig
import fr.synonia.nrj.cast.Chromecast
import fr.synonia.nrj.models.AppInfos
import fr.synonia.nrj.models.LiveVideos
import fr.synonia.nrj.models.Mixtape
import fr.synonia.nrj.models.WazeGroup
import fr.synonia.nrj.models.WebRadios
import io.didomi.sdk.Didomi
import fr.synonia.nrj.player.NRJPlayer

/**
 * The app's Application: it holds the state the screens, the player and the services share.
 * Kotlin reads it in property form (`BaseApplication.context`) and in function form
 * (`BaseApplication.getContext()`), Java through `BaseApplication.Companion` or statically.
 */
class BaseApplication : Application(), Configuration.Provider {

    /**
     * WorkManager (the playlists' worker) starts on first use with this configuration; it runs work in
     * the app's own process, named after the package (a host may leave the process name unset).
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setDefaultProcessName(packageName).build()

    override fun onCreate() {
        super.onCreate()
        context = this
        // Handlers post from worker threads too; Otto's default MAIN enforcer would throw there.
        eventBus = Bus(ThreadEnforcer.ANY)
        defaultColor = ContextCompat.getColor(this, R.color.primary)
        currentColor = defaultColor
        Didomi.getInstance().initialize(this, getString(R.string.didomi_api_key), null, null, null)
        FacebookSdk.sdkInitialize(this)
        NRJAuth.setup(this, NRjAuthAppConfig(getString(R.string.mts_radio_id).toInt(), if (isPreprod()) NRJAuthEnvironment.Staging else NRJAuthEnvironment.Prod, getString(R.string.url_path_lang), getString(R.string.app_name), packageName, isPreprod()))
        // The ad SDK: its context, this process's foreground state and analytics, the host's identity
        // and companion server, then its modules started from the zero-config of this installation.
        AdSDK.applicationContext = this
        AdSDK.uiProcessIpcModel = ProcessIpcModel().apply { initialize() }
        CommonContext.setMainContext(this)
        CommonContext.analytics = AdSDK.analytics
        OblenoCoreManager.initialize(getString(R.string.adsdk_player_id))
        OblenoCoreManager.afrConfig = AfrConfig(OblenoAdRequest.HttpProtocol.HTTP, getString(R.string.adsdk_afr_server),
            getString(R.string.adsdk_afr_endpoint), getString(R.string.adsdk_companion_zone))
        ModuleLifecycleManager.initialize()
        ZCManager.setInstallationId(getString(R.string.adsdk_installation_id), null)
        // NRJPlayer registers on the bus when first loaded, and its Handler needs this main thread.
        NRJPlayer.getInstance().setContext(this)
        try {
            Chromecast.getInstance().init(this)
        } catch (e: Exception) {
            // No cast framework on this device (or no cast options declared): playback stays local.
        }
    }

    companion object {
        /** The radio list shipped with the app (assets), read once on first use. */
        private const val RADIOS_FILE = "webradios.json"

        @get:JvmName("context")
        var context: Context? = null

        @get:JvmName("eventBus")
        var eventBus: Bus? = null

        @get:JvmName("infos")
        var infos: AppInfos? = null

        @get:JvmName("currentColor")
        var currentColor: Int = 0

        @JvmStatic
        var defaultColor: Int = 0

        var hasSeenMarketing: Boolean = false
        var isUserHasClosedWazeBanner: Boolean = false

        @get:JvmName("isWantToConnectToWaze")
        var wantToConnectToWaze: Boolean = false

        @JvmStatic
        var lastListenedFromSuggestionRadio: WebRadios? = null

        var liveVideo: LiveVideos.LiveVideo? = null
        var mixtapes: ArrayList<Mixtape>? = null
        val mixtapesAsyncTasks: MutableMap<String, AsyncTask<*, *, *>> = HashMap()

        /** The title of the song now on air, as the stream announces it (ICY StreamTitle). */
        @JvmStatic
        var currentSg: String? = null

        @JvmStatic
        var wazeGroupe: ArrayList<WazeGroup>? = null

        /** When the app was last opened, sent with the push data. */
        @JvmStatic
        var lastOpenDate: String = ""

        /** The device's position for the push data; -1 while unknown. */
        var latitude: Double = -1.0
        var longitude: Double = -1.0

        var pushDataSendEnabled: Boolean = false
        var pushDataUrl: String? = null

        private var webRadios: ArrayList<WebRadios>? = null

        @JvmStatic
        fun getContext(): Context? = context

        @JvmStatic
        fun getEventBus(): Bus? = eventBus

        @JvmStatic
        fun getInfos(): AppInfos? = infos

        @JvmStatic
        fun getCurrentColor(): Int = currentColor

        @JvmStatic
        fun setcurrentColor(color: Int) {
            currentColor = color
        }

        /** A pre-production build carries "-preprod" in its version name. */
        fun isPreprod(): Boolean {
            val ctx = context ?: return false
            val version = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: return false
            return version.endsWith("-preprod")
        }

        @JvmStatic
        @Synchronized
        fun getAllWebRadios(): ArrayList<WebRadios> {
            webRadios?.let { return it }
            val json = context!!.assets.open(RADIOS_FILE).bufferedReader().use { it.readText() }
            val radios: ArrayList<WebRadios> = Gson().fromJson(json, object : TypeToken<ArrayList<WebRadios>>() {}.type)
            webRadios = radios
            return radios
        }

        @JvmStatic
        fun getRadioById(id: Int): WebRadios? = getAllWebRadios().firstOrNull { it.radioId == id }

        fun getMixtapeForRadio(radio: WebRadios): Mixtape? = mixtapes?.firstOrNull { it.radioId == radio.radioId }

        /** The url of a radio's logo, from its file name. */
        fun getRadioPicsurl(logo: String?): String = context!!.getString(R.string.radio_pics_url) + (logo ?: "")

        /** The url of a song's cover: absolute urls are kept, file names are put under the covers' url. */
        @JvmStatic
        fun getSongPicsUrl(cover: String?): String? = when {
            cover.isNullOrEmpty() -> null
            cover.startsWith("http") -> cover
            else -> context!!.getString(R.string.song_pics_url) + cover
        }
    }
}
