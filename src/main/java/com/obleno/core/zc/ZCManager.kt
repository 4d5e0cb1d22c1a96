package com.obleno.core.zc

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.ad.core.AdSDK
import com.ad.core.module.ModuleLifecycleManager
import com.ad.core.utils.phone.ResultIO
import com.ad.core.utils.phone.URLDataTask
import com.obleno.common.SDKError
import com.obleno.common.Utils
import com.obleno.common.analytics.AnalyticsCollector
import com.obleno.common.analytics.AnalyticsEvent
import com.obleno.common.log.DefaultLogger
import com.obleno.core.zc.internal.AnalyticsLevelMoshiAdapter
import com.obleno.core.zc.model.ZCConfig
import com.obleno.core.zc.model.ZCConfigGeneral
import com.obleno.core.zc.model.ZCConfigLocation
import com.obleno.core.zc.model.ZCConfigMotionActivity
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * Class responsible for loading, storing, providing access and notifying listeners of ZCConfig configuration updates.
 * Configuration is stored in shared preferences and loaded back via `loadFromCache`.
 * The active configuration is kept in memory and provided publicly via the `zcConfig` object.
 */
object ZCManager {
    const val GENERAL_MAX_PRECISION_DECIMALS_MAX = 20
    const val GENERAL_MAX_PRECISION_DECIMALS_MIN = 0
    var installationId: String? = null
        private set
    var zcConfig: ZCConfig = ZCConfig()
        private set
    @VisibleForTesting
    internal const val prefFilename = "zc.json"
    @VisibleForTesting
    internal const val prefName = "zcConfig"

    private val moshi = Moshi.Builder()
        .add(AnalyticsLevelMoshiAdapter())
        .build()

    /**
     * Module defaults are set first so they remain in effect when the cache is empty or does not
     * parse.
     */
    init {
        zcConfig.modules = getDefaultConfigForModules()
        DefaultLogger.d("ZcConfig", "ZC-default")
        loadFromCache()
    }

    private fun saveToSharedPreferences(configContent: String): Boolean {
        val sharedPreferences = AdSDK.applicationContext?.getSharedPreferences(prefFilename, Context.MODE_PRIVATE)
        return sharedPreferences?.edit()?.putString(prefName, configContent)?.commit() ?: false
    }

    @VisibleForTesting
    internal fun cleanupStorageAndMemory() {
        cleanup()
        val sharedPreferences = AdSDK.applicationContext?.getSharedPreferences(prefFilename, Context.MODE_PRIVATE)
        sharedPreferences?.edit()?.clear()?.commit()
    }

    @Throws(IOException::class)
    internal fun validateModuleConfigs(config: ZCConfig): Map<String, Any> {
        // Only modules registered in ModuleLifecycleManager are kept. An entry that is not a map,
        // or that deserializes to null, is dropped.
        return ModuleLifecycleManager.modulesMap.values.mapNotNullTo(mutableListOf()) { lifecycle ->
            val moduleConfig = config.modules[lifecycle.moduleId] as? Map<*, *> ?: return@mapNotNullTo null
            // Round-trips the untyped map through JSON so it can be read as the module's own
            // config class. Parse errors propagate to parseConfig.
            val moduleConfigJson = moshi.adapter<Map<*, *>>(
                Types.newParameterizedType(
                    Map::class.java,
                    String::class.java,
                    Any::class.java
                )
            ).toJson(moduleConfig)
            val deserializedConfig =
                moshi.adapter(lifecycle.configClass.java).fromJson(moduleConfigJson) ?: return@mapNotNullTo null
            lifecycle.moduleId to lifecycle.validatedConfiguration(deserializedConfig)
        }.toMap()
    }

    /**
     * Remove all listeners from the list whose weak reference target has been nilled
     */
    private fun removeClearedListeners() {
        synchronized(listeners) {
            // Iterates over a copy so removing entries does not disturb the iteration.
            listeners.toList().forEach { listener ->
                if (null == listener.get()) {
                    listeners.remove(listener)
                }
            }
        }
    }

    private val listeners: MutableList<WeakReference<ZCManagerListener>> = mutableListOf()

    private fun notifyListeners(requestCount: Int) {
        // Only the first setInstallationId call (count 0) reports INITIALIZED. Every later call
        // reports UPDATED, even if the first one failed.
        val eventType = if (0 == requestCount) ZCEventType.INITIALIZED else ZCEventType.UPDATED
        DefaultLogger.d("ZcConfig", this.zcConfig.toString())
        synchronized(listeners) {
            listeners.toList().forEach { listener ->
                listener.get()?.onReceiveZCEvent(this.zcConfig, eventType)
            }
        }
    }

    private fun logLoadOk(fromCache: Boolean, installationId: String?) {
        AdSDK.analytics?.log(
            event = AnalyticsEvent(
                "zc-load-ok",
                "ZC",
                AnalyticsCollector.Level.INFO,
                mutableMapOf<String, Any>().apply {
                    put("fromCache", fromCache)
                    installationId?.let { put("installationId", it) }
                }
            )
        )
    }

    private fun logLoadError(fromCache: Boolean, installationId: String?, errorCode: SDKError.SDKErrorCode) {
        AdSDK.analytics?.log(
            event = AnalyticsEvent(
                "zc-load-error",
                "ZC",
                AnalyticsCollector.Level.ERROR,
                mutableMapOf<String, Any>().apply {
                    put("fromCache", fromCache)
                    put("error", errorCode.rawValue.toString())
                    installationId?.let { put("installationId", it) }
                }
            )
        )
    }

    /**
     * Adds a listener for updates and returns whether the listener was added. It registers to receive updates of the SDK active ZC configuration. Listeners are held via weak references.
     * When the most recent configuration is received, listeners will be notified using `onReceiveZCEvent` passing the active configuration and the received version type.
     * @param listener the listener to register
     */
    fun addListener(listener: ZCManagerListener): Boolean {
        removeClearedListeners()
        return synchronized(listeners) {
            // Duplicates are detected by comparing the referents, so the same listener is never
            // held twice.
            if (listeners.none { it.get() == listener }) {
                listeners.add(WeakReference(listener))
                true
            } else {
                false
            }
        }
    }

    /**
     * Load configuration from the cache
     */
    fun loadFromCache(): Boolean {
        val sharedPreferences = AdSDK.applicationContext?.getSharedPreferences(prefFilename, Context.MODE_PRIVATE)
        // A cached config is re-parsed, so the clamps and module validation apply again.
        // updateConfigForModules then fills any missing registered module with its default.
        sharedPreferences?.getString(prefName, null)?.let { json ->
            parseConfig(json)?.let { parsedConfig ->
                DefaultLogger.d("ZcConfig", "ZC from Cache")
                zcConfig = updateConfigForModules(parsedConfig)
                logLoadOk(fromCache = true, installationId = installationId)
                return true
            }
        }
        // Also reached when stored JSON exists but fails to parse, with the same error code.
        logLoadError(true, installationId, SDKError.SDKErrorCode.ZC_SHARED_PREFERENCES_NOT_FOUND)
        return false
    }

    /**
     * Cleanup the current configuration to reset the state and cancel any ongoing network requests. Will result in `zcConfig` being set to the default configuration
     */
    fun cleanup() {
        dataTask?.cancel()
        dataTask = null
        // Listeners are dropped too, so they must register again after cleanup.
        synchronized(listeners) { listeners.clear() }
        installationId = null
        zcConfig = ZCConfig()
        zcConfig.modules = getDefaultConfigForModules()
    }

    @VisibleForTesting
    internal fun getDefaultConfigForModules(): Map<String, Any> {
        return ModuleLifecycleManager.modulesMap.values.map {
            it.moduleId to it.defaultConfiguration()
        }.toMap()
    }

    @VisibleForTesting
    internal fun parseConfig(jsonString: String): ZCConfig? {
        try {
            moshi.adapter(ZCConfig::class.java).fromJson(jsonString)?.let { parsedConfig ->
                val result = with(parsedConfig) {
                    // Clamped to 0..20, so 25 becomes 20 and -3 becomes 0. Activities are clamped
                    // the same way to 0..100.
                    val coercedMaxPrecision = general.location.maxPrecisionDecimals
                        .coerceAtMost(GENERAL_MAX_PRECISION_DECIMALS_MAX)
                        .coerceAtLeast(GENERAL_MAX_PRECISION_DECIMALS_MIN)
                    val coercedMaxNumberOfActivities = general.motionActivity.maxNumberOfActivities
                        .coerceAtMost(100)
                        .coerceAtLeast(0)
                    val newLocation = ZCConfigLocation(
                        general.location.enabled,
                        coercedMaxPrecision
                    )
                    val newMotionActivity = ZCConfigMotionActivity(
                        coercedMaxNumberOfActivities
                    )
                    val newGeneral = ZCConfigGeneral(
                        newLocation,
                        newMotionActivity
                    )
                    // Modules are replaced by the validated map. Absent or invalid module entries
                    // are left out here and are not filled from defaults. Analytics passes through
                    // unchanged.
                    ZCConfig(
                        newGeneral,
                        validateModuleConfigs(parsedConfig),
                        parsedConfig.analytics
                    )
                }
                return result
            } ?: return null
        } catch (e: Exception) {
            println("error parsing ZC $e")
            return null
        }
    }

    /**
     * Resets the ZCManager for tests. Only test code should be using this method
     */
    @VisibleForTesting
    internal fun reinit() {
        installationId = null
        zcConfig = ZCConfig()
        zcConfig.modules = getDefaultConfigForModules()
        listeners.clear()
        dataTask = null
        requestCounter = 0
        loadFromCache()
    }

    /**
     * Removes a listener and returns whether the listener was removed. Listeners are held via weak references. If the target of the listener weak reference has been nilled, that listener will be removed.
     * @param listener the listener to remove
     */
    fun removeListener(listener: ZCManagerListener): Boolean {
        removeClearedListeners()
        return synchronized(listeners) {
            val filteredList = listeners.filter { it.get() != listener }
            val removed = filteredList.size != listeners.size
            listeners.clear()
            listeners.addAll(filteredList)
            removed
        }
    }

    private var requestCounter = 0
    private var dataTask: URLDataTask? = null

    /**
     * Sets the installation id and triggers a refresh of the active configuration from the server for it.
     * The completionBlock will be called with `true` when a valid configuration is loaded. It will be called with `false` if there was a problem loading the configuration.
     */
    fun setInstallationId(value: String?, completionBlock: ((Boolean) -> Unit)?) {
        // Post-increment, so the first call sees 0. The counter advances on every call, including
        // a null id.
        val requestCount = requestCounter++

        if (value != null) {
            val url = String.format("https://zc.example/adsdk/%s.json", value)
            // Any in-flight request is cancelled before a new one starts.
            dataTask?.cancel()
            dataTask = URLDataTask(url, Utils.HttpMethodEnum.GET, null, null, 3000)
            dataTask?.execute { _: URLDataTask, resultIO: ResultIO<*, *> ->
                when (resultIO) {
                    is ResultIO.Success<*> -> {
                        (resultIO.success as Pair<String, Map<String, String>>?)?.let { resultPair ->
                            parseConfig(resultPair.first)?.let {
                                // Registered modules missing from the response get their default
                                // configuration, as on the cache path.
                                zcConfig = updateConfigForModules(it)
                                this.installationId = value
                                DefaultLogger.d("ZcConfig", "ZC-from-server")
                                // Stores the raw server JSON, not the clamped config. The clamps
                                // are reapplied when the cache is loaded.
                                saveToSharedPreferences(resultPair.first)
                                notifyListeners(requestCount)
                                completionBlock?.invoke(true)
                                logLoadOk(false, value)
                                // Skips the failure handling below.
                                return@execute
                            }
                        }
                    }
                    else -> { }
                }
                // Reached on a failed request and also on a success whose payload is null or does
                // not parse. Falls back to UNDEFINED when no SDKError is attached.
                val errorCode = (resultIO.failure as? SDKError)?.sdkErrorCode ?: SDKError.SDKErrorCode.UNDEFINED
                logLoadError(false, value, errorCode)
                // Listeners are notified even on failure and receive the unchanged current config.
                notifyListeners(requestCount)
                completionBlock?.invoke(false)
            }
        } else {
            // The previous installationId is kept and logged; a null id does not clear it.
            logLoadError(false, this.installationId, SDKError.SDKErrorCode.MISSING_INSTALLATION_ID)
            notifyListeners(requestCount)
            completionBlock?.invoke(false)
        }
    }

    @VisibleForTesting
    internal fun updateConfigForModules(config: ZCConfig) = ZCConfig(
        config.general,
        ModuleLifecycleManager.modulesMap.values.map { module ->
            module.moduleId to (config.modules[module.moduleId] ?: module.defaultConfiguration())
        }.toMap(),
        config.analytics
    )
}
