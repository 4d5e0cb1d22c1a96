/*
 * Turns the JSON in each ad's parameter string into interactive behaviour. When an ad reaches the
 * Initialized state, each parsed event gets a detector and its candidate actions. The result is
 * either an ActionInteractive or, for variable-listening speech events, an extra ExtendedAdData ad
 * that is inserted when the source ad starts playing. Both results sit in maps keyed by ad manager
 * and then by ad; later state events are forwarded to them, and entries are pruned as interactives
 * finish or ads complete. initialize must run first, because it loads the shared speech events and
 * registers the module connector; uninitialize tears all of this down.
 */
package com.obleno.interactivead

import android.net.Uri
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.ad.core.AdSDK
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.module.AdBaseManagerForModules
import com.ad.core.module.AdDataForModules
import com.ad.core.module.ModuleConnector
import com.ad.core.module.ModuleEvent
import com.ad.core.module.ModuleLifecycle
import com.ad.core.module.ModuleManager
import com.ad.core.multiprocess.ProcessIpcModelInterface
import com.obleno.common.SDKError
import com.obleno.common.analytics.AnalyticsCollector
import com.obleno.common.analytics.AnalyticsEvent
import com.obleno.interactivead.config.ConfigInteractiveAd
import com.obleno.interactivead.internal.action.Action
import com.obleno.interactivead.internal.detection.Detector
import com.obleno.interactivead.internal.model.Event
import com.obleno.interactivead.internal.model.EventContainer
import com.obleno.interactivead.internal.model.InAppNotificationParams
import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.interactivead.internal.model.MultipleKeyWordParams
import com.obleno.interactivead.internal.model.PlayMediaFileParams
import com.obleno.interactivead.internal.model.SpeechParams
import com.obleno.interactivead.internal.model.helper.ActionAdapter
import com.obleno.interactivead.internal.model.helper.DataToStringAdapter
import com.obleno.interactivead.internal.model.helper.MethodAdapter
import com.obleno.obfuscated.action.PlayMediaFileAction
import com.obleno.obfuscated.analytics.AnalyticsUtil
import com.obleno.obfuscated.extendedad.ExtendedAdData
import com.obleno.obfuscated.generic.GenericDetector
import com.obleno.obfuscated.inapp.InAppNotificationDetector
import com.obleno.obfuscated.interactive.ActionInteractive
import com.obleno.obfuscated.simple.SimpleDetector
import com.obleno.obfuscated.speech.detector.SpeechDetector
import com.obleno.player.CacheManager
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

/**
 * Single shared instance, so the maps below hold entries for every ad manager at once. Entries
 * stay until they are pruned per manager or cleared by uninitialize.
 */
object InteractivityManager : ModuleLifecycle<ConfigInteractiveAd>, ProcessIpcModelInterface.Listener {

    // Bounds applied to the configured maxMicOpen in validatedConfiguration
    const val MAX_MIC_OPEN_MIN = 5.0
    const val MAX_MIC_OPEN_MAX = 30.0

    /**
     * Replaced by initialize and reset to defaults by uninitialize; validatedConfiguration only
     * returns a new value and never stores it here.
     */
    internal var configInteractiveAd: ConfigInteractiveAd = ConfigInteractiveAd()

    /**
     * Guards initialize and uninitialize, so repeated calls do nothing beyond invoking the
     * callback.
     */
    private var initialized: Boolean = false
    /**
     * Speech events parsed from the config's speech field. It stays null when that field is empty
     * or fails to parse, and then no keyword merging happens during extraction.
     */
    private var speechContainer: EventContainer? = null

    override val moduleId: String = "interactiveAd"
    override val configClass: KClass<ConfigInteractiveAd> = ConfigInteractiveAd::class

    /**
     * One Moshi instance is used for parsing ad parameters, parsing the config speech value and
     * serializing extended-ad containers. This means data written by constructExtendedAd is read
     * back through the same adapters.
     */
    private val moshi = Moshi.Builder()
        .add(ActionAdapter())
        .add(MethodAdapter())
        .add(DataToStringAdapter()).build()

    /**
     * Actions waiting for the process to come to the foreground. The copy-on-write list lets
     * onUpdateProcessState walk a snapshot while other code appends.
     */
    internal var backgroundActionsList = CopyOnWriteArrayList<Action>()

    @VisibleForTesting
    internal val interactiveMatrix = mutableMapOf<AdBaseManagerForModules, MutableMap<AdDataForModules, MutableList<ActionInteractive>>>()
    /**
     * Extended ads waiting to be inserted when the keyed source ad starts playing. An ad's entry
     * is dropped after DidStartPlaying, and the whole manager's entry is dropped on
     * AllAdsCompleted.
     */
    internal val extendedAdMatrix = mutableMapOf<AdBaseManagerForModules, MutableMap<AdDataForModules, MutableList<AdDataForModules>>>()
    /**
     * Holds at most one listener per ad manager, and holds it weakly. Stale entries are pruned
     * before each lookup, and a collected listener just means events are dropped.
     */
    internal val interactivityListener = mutableMapOf<AdBaseManager, WeakReference<InteractivityListener>>()

    /**
     * Shared by every interactive, each of which gets only a WeakReference to it; being a field of
     * this object keeps it reachable.
     */
    internal val interactiveListener = object : ActionInteractive.Listener {
        override fun didFinish(interactive: ActionInteractive) {
            interactive.setListener(null)
            // Cascading prune. Suppose manager M has ad A with two interactives. The first to
            // finish leaves a list of one. The second empties that list, which removes A, and if M
            // has no other ads, M itself is removed.
            val actionInteractivesMap = interactiveMatrix[interactive.adBaseManagerForModules]
            actionInteractivesMap?.let {
                interactive.cleanup()
                it[interactive.adData]?.remove(interactive)
                if (it[interactive.adData]?.count() == 0) {
                    it.remove(interactive.adData)
                    if (it.count() == 0) {
                        interactiveMatrix.remove(interactive.adBaseManagerForModules)
                    }
                }
            }
        }

        override fun didReceiveInteractivityEvent(
            interactive: ActionInteractive,
            interactivityEvent: InteractivityEvent
        ) {
            // Pruning first ensures a collected listener's entry is dropped; if no live listener
            // remains, the event is not delivered anywhere.
            removeStaleListeners()
            interactivityListener[interactive.adBaseManagerForModules]?.get()?.onReceiveInteractivityEvent(
                interactive.adBaseManagerForModules,
                interactive.adData,
                interactivityEvent
            )
        }

        // Returns false whenever no listener is registered for the manager or the registered one
        // has been collected.
        override fun shouldOverrideCouponPresenting(interactive: ActionInteractive, couponUri: Uri): Boolean {
            removeStaleListeners()
            return interactivityListener[interactive.adBaseManagerForModules]?.get()
                ?.shouldOverrideCouponPresenting(interactive.adBaseManagerForModules, couponUri) ?: false
        }
    }

    internal val moduleConnector = object : ModuleConnector {
        override fun onEventReceived(event: ModuleEvent) {
            // Only State events do any work; Position and Other events are ignored.
            when (event.type) {
                is AdEvent.Type.State -> {
                    when(event.type) {
                        AdEvent.Type.State.FirstAdWillInitialize -> {
                        }
                        // Extended ads not yet inserted are discarded here, while interactives
                        // stay until they finish themselves.
                        AdEvent.Type.State.AllAdsCompleted -> {
                            // We no longer care about programmatically extended ads.
                            extendedAdMatrix.remove(event.adBaseManagerForModules)
                        }
                        // Results are appended, so a second Initialized event for the same ad adds
                        // another set of interactives rather than replacing the first.
                        AdEvent.Type.State.Initialized -> {
                            event.ad?.also {
                                val extractInteractivesAndExtendedAds = this@InteractivityManager.extractInteractivesAndExtendedAds(
                                    event.adBaseManagerForModules, it)
                                val actionInteractivesList = extractInteractivesAndExtendedAds.first
                                if (actionInteractivesList.count() > 0) {
                                    if (interactiveMatrix[event.adBaseManagerForModules] == null) {
                                        interactiveMatrix[event.adBaseManagerForModules] = mutableMapOf()
                                    }
                                    if (interactiveMatrix[event.adBaseManagerForModules]?.get(it) == null) {
                                        interactiveMatrix[event.adBaseManagerForModules]?.put(it, mutableListOf())
                                    }
                                    interactiveMatrix[event.adBaseManagerForModules]?.get(it)?.addAll(
                                        actionInteractivesList)

                                    // Tracking counts as limited when there is no macro context,
                                    // and the advertising ID is passed only when tracking is not
                                    // limited. For example, a null macroContext gives
                                    // limitAdTracking true and advertisingID null.
                                    val limitAdTracking = event.adBaseManagerForModules.macroContext?.limitAdTracking ?: true
                                    val advertisingID = if (!limitAdTracking) event.adBaseManagerForModules.macroContext?.ifa else null


                                    // Iterates a copy because a state change can lead to
                                    // didFinish, which removes entries from the stored list. Each
                                    // new interactive receives the Initialized state here, since
                                    // it was created after that event was sent.
                                    actionInteractivesList.toMutableList().forEach {
                                        it.advertisingID = advertisingID
                                        it.limitAdTrackingEnabled = limitAdTracking
                                        it.adBaseManagerStateChanged(event.type as AdEvent.Type.State)
                                    }
                                }

                                val extendedAdsList = extractInteractivesAndExtendedAds.second
                                // Extended ads are stored under their source ad and are not added
                                // to the manager until that ad starts playing.
                                if (extendedAdsList.count() > 0) {
                                    if (extendedAdMatrix[event.adBaseManagerForModules] == null) {
                                        extendedAdMatrix[event.adBaseManagerForModules] = mutableMapOf()
                                    }
                                    if (extendedAdMatrix[event.adBaseManagerForModules]?.get(it) == null) {
                                        extendedAdMatrix[event.adBaseManagerForModules]?.put(it, mutableListOf())
                                    }
                                    extendedAdMatrix[event.adBaseManagerForModules]?.get(it)?.addAll(
                                        extendedAdsList)
                                }
                            }
                        }
                        AdEvent.Type.State.DidStartPlaying -> {
                            interactiveMatrix[event.adBaseManagerForModules]?.get(event.ad)?.let {
                                it.toMutableList().forEach { interactive ->
                                    interactive.adBaseManagerStateChanged(event.type as AdEvent.Type.State)
                                }
                            }
                            event.ad?.let { extendedAd ->
                                // Handle extended ads
                                extendedAdMatrix[event.adBaseManagerForModules]?.get(extendedAd)?.let {
                                    // Each extended ad is added to the manager and triggers one
                                    // EXTEND_AD notification. That notification carries the source
                                    // ad, not the extended ad.
                                    it.forEach { extendAd ->
                                        event.adBaseManagerForModules.addAd(extendAd)
                                        removeStaleListeners()
                                        interactivityListener[event.adBaseManagerForModules]?.get()?.onReceiveInteractivityEvent(
                                            event.adBaseManagerForModules,
                                            extendedAd,
                                            InteractivityEvent.EXTEND_AD
                                        )
                                    }
                                }
                                // Removing the entry after insertion means a repeated
                                // DidStartPlaying for the same ad does not add the extended ads
                                // twice.
                                extendedAdMatrix[event.adBaseManagerForModules]?.remove(extendedAd)
                            }
                        }
                        // All remaining states are only forwarded to the interactives stored for
                        // this manager and ad.
                        AdEvent.Type.State.Unknown,
                        AdEvent.Type.State.PreparingForPlay,
                        AdEvent.Type.State.ReadyForPlay,
                        AdEvent.Type.State.WillStartBuffering,
                        AdEvent.Type.State.DidFinishBuffering,
                        AdEvent.Type.State.DidResumePlaying,
                        AdEvent.Type.State.DidPausePlaying,
                        AdEvent.Type.State.DidFinishPlaying,
                        AdEvent.Type.State.Completed,
                        AdEvent.Type.State.DidSkip,
                        AdEvent.Type.State.NotUsed,
                        AdEvent.Type.State.AdUpdated -> {
                            interactiveMatrix[event.adBaseManagerForModules]?.get(event.ad)?.let {
                                it.toMutableList().forEach { interactive ->
                                    interactive.adBaseManagerStateChanged(event.type as AdEvent.Type.State)
                                }
                            }
                        }
                    }
                }
                is AdEvent.Type.Position -> {
                }
                is AdEvent.Type.Other -> {
                }
            }
         }

        override fun onReceivedAdBaseManagerForModules(adBaseManagerForModules: AdBaseManagerForModules) {
        }
    }

    /**
     * Returns new interactives and new extended ads for one ad, both empty when the parameter
     * string is null or empty. An exception while parsing or building is logged and stops the
     * loop; anything already collected is still returned.
     */
    private fun extractInteractivesAndExtendedAds(adBaseManagerForModules: AdBaseManagerForModules, adData: AdDataForModules): Pair<MutableList<ActionInteractive>, MutableList<AdDataForModules>> {
        val actionInteractivesList = mutableListOf<ActionInteractive>()
        val extendedAdsList = mutableListOf<AdDataForModules>()

        adData.adParametersString?.let { adParameters ->
            if (adParameters.isNotEmpty()) {
                // Plus signs are removed, then the text is percent-decoded and newlines are
                // stripped before parsing. For example, %7B%22events%22%3A%5B%5D%7D becomes
                // {"events":[]}.
                val decodedAdParameters = Uri.decode(adParameters.replace("+", ""))
                val cleanedAdParameters = decodedAdParameters.replace("\n", "")
                try {
                    moshi.adapter(EventContainer::class.java).fromJson(cleanedAdParameters)?.also { container ->
                        container.events.forEach { event ->
                            var detector = Detector.DetectorFactory().build(event.method)
                            val action = Action.ActionFactory().build(event.action)
                            // Keyed by id: 0 for single-action detectors, button ids for in-app
                            // notifications, and keyword ids for speech. A later entry with the
                            // same id overwrites an earlier one.
                            val actionsCandidates: MutableMap<Int, Action> = mutableMapOf()
                            var speechParams: SpeechParams? = null
                            // A null detector, or a type not listed here, adds no candidates, so
                            // the check after this block skips the event.
                            when (detector) {
                                is SimpleDetector -> {
                                    action?.let { actionsCandidates[0] = it }
                                }
                                is InAppNotificationDetector -> {
                                    // For in-app notifications the event's own action is not used;
                                    // only buttons whose action builds successfully become
                                    // candidates.
                                    val inAppParams = event.method.params as? InAppNotificationParams
                                    inAppParams?.buttons?.forEach { inAppButton ->
                                        val buttonAction = Action.ActionFactory().build(inAppButton.actionType)
                                        buttonAction?.let { actionsCandidates[inAppButton.id] = it }
                                    }
                                }
                                is SpeechDetector -> {
                                    action?.let { actionsCandidates[0] = it }
                                    speechParams = event.method.params as? SpeechParams
                                    speechParams?.let { currentSpeechParams ->
                                        speechContainer?.events?.let { events ->
                                            if (events.isNotEmpty() && adData !is ExtendedAdData && currentSpeechParams.language != null ) {
                                                // Config speech events match when their language is
                                                // equal ignoring case, so "EN" matches "en".
                                                var speechEvents = speechContainer?.let { container ->
                                                    container.events?.let { containerEvents ->
                                                        containerEvents.filter { it ->
                                                            if (it.method.id == Detector.DetectionId.SPEECH) {
                                                                (it.method.params as? SpeechParams)?.language?.equals(currentSpeechParams.language, true) ?: false
                                                            } else {
                                                                false
                                                            }
                                                        }
                                                    }
                                                } ?: emptyList()

                                                if (speechEvents.isNotEmpty()) {
                                                    val multipleKeywords = mutableListOf<MultipleKeyWordParams>()
                                                    currentSpeechParams.multipleKeywords?.let {
                                                        multipleKeywords.addAll(it)
                                                    }

                                                    // The ad's own keywords come first. Each matching
                                                    // config event that has both an action and a trigger
                                                    // keyword is then appended as an extra keyword.
                                                    speechEvents.forEach { speechEvent ->
                                                        val params = speechEvent.method.params as? SpeechParams
                                                        if (speechEvent.action != null && params != null && params.triggerKeyword != null) {
                                                            multipleKeywords.add(MultipleKeyWordParams(action = speechEvent.action, triggerKeyword = params.triggerKeyword))
                                                        }
                                                    }

                                                    // The other fields are copied unchanged; the
                                                    // detector is rebuilt so it listens for the merged
                                                    // keyword set.
                                                    val _speechParams = SpeechParams(
                                                        triggerKeyword = currentSpeechParams.triggerKeyword,
                                                        multipleKeywords = multipleKeywords,
                                                        language = currentSpeechParams.language,
                                                        silenceStartPosition = currentSpeechParams.silenceStartPosition,
                                                        silenceDuration = currentSpeechParams.silenceDuration,
                                                        variableListening = currentSpeechParams.variableListening,
                                                        extendableTimeInMillis = currentSpeechParams.extendableTimeInMillis,
                                                        initialInactivityTimeInMillis = currentSpeechParams.initialInactivityTimeInMillis,
                                                        vibrate = currentSpeechParams.vibrate,
                                                        isExtendedAd = currentSpeechParams.isExtendedAd
                                                    )
                                                    speechParams = _speechParams

                                                    val _detector = Detector.DetectorFactory().build(MethodTypeData(event.method.id, _speechParams, event.method.notifications, event.method.trackingEvents))

                                                    detector = _detector
                                                }
                                            }
                                        }
                                    }

                                    // The merged list is used when merging happened, so keywords
                                    // taken from the config also get candidate actions.
                                    speechParams?.multipleKeywords?.forEach { keyword ->
                                        val keywordAction = Action.ActionFactory().build(keyword.action)
                                        keywordAction?.let { actionsCandidates[keyword.id] = it }
                                    }
                                }
                                is GenericDetector -> {
                                    action?.let { actionsCandidates[0] = it }
                                }
                            }
                            // An event is kept only when it has a detector and at least one
                            // action.
                            if (detector != null && actionsCandidates.values.isNotEmpty()) {
                                // A variable-listening speech event on a normal ad becomes an
                                // extended ad instead. constructExtendedAd sets isExtendedAd true,
                                // so when that extended ad is initialized later, its event becomes
                                // an ordinary interactive. The same flag, together with the
                                // ExtendedAdData check, also stops keyword merging for it.
                                if (detector is SpeechDetector && (speechParams?.variableListening == true && speechParams?.isExtendedAd == false)) {
                                    val _adData = constructExtendedAd(adData, speechParams!!, event)
                                    extendedAdsList.add(_adData)
                                } else {
                                    // Precaching runs only for events that become interactives
                                    // here, not for events turned into extended ads.
                                    precacheAssets(adBaseManagerForModules, actionsCandidates, adData)
                                    val actionInteractive = ActionInteractive(adBaseManagerForModules, adData, detector!!, actionsCandidates)
                                    actionInteractive.setListener(WeakReference(interactiveListener))
                                    actionInteractivesList.add(actionInteractive)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("InteractivityManager", e.message.orEmpty())
                }
            }
        }
        return Pair(actionInteractivesList, extendedAdsList)
    }

    /**
     * Copies the speech settings but sets silenceStartPosition and initialInactivityTimeInMillis
     * to 0 and sets variableListening and isExtendedAd to true. The event is wrapped in a
     * one-event container, serialized with the shared Moshi instance and percent-encoded, so
     * extraction's decode step gets the JSON back. If serialization fails, adParametersString is
     * null and extraction finds nothing for this ad. Companion fields are copied from the source
     * ad.
     */
    internal fun constructExtendedAd(originalAdData: AdDataForModules, speechParams: SpeechParams, event: Event): ExtendedAdData {
        val _speechParams = SpeechParams(
            triggerKeyword = speechParams.triggerKeyword,
            multipleKeywords = speechParams.multipleKeywords,
            language = speechParams.language,
            silenceStartPosition = 0L,
            silenceDuration = speechParams.silenceDuration,
            variableListening = true,
            extendableTimeInMillis = speechParams.extendableTimeInMillis,
            initialInactivityTimeInMillis = 0L,
            vibrate = speechParams.vibrate,
            isExtendedAd = true
        )

        val _method = MethodTypeData(event.method.id, _speechParams, event.method.notifications, event.method.trackingEvents)
        val _event = Event(_method, event.action)
        val _container = EventContainer(events = listOf(_event))

        var _data: String? = null
        try {
            val _eventContainerJson = moshi.adapter(EventContainer::class.java).toJson(_container)
            if (_eventContainerJson != null) {
                _data = Uri.encode(_eventContainerJson)
            }
        } catch (e: Exception) {

        }

        val _adData = ExtendedAdData(
            adParametersString = _data ?: null,
            companionResource = originalAdData.companionResource,
            companionResourceType = originalAdData.companionResourceType,
            selectedCompanionVast = originalAdData.selectedCompanionVast,
            selectedCreativeForCompanion = originalAdData.selectedCreativeForCompanion,
            hasFoundCompanion = originalAdData.hasFoundCompanion,
            allCompanions = originalAdData.allCompanions
        )

        println("InteractivityManager: constructExtendedAd: extendedAdData = ${_adData.adParametersString}")
        return _adData
    }

    /**
     * Iterates a copy of the keys because entries are removed during the loop. Removing while
     * iterating the live key set of this LinkedHashMap would throw
     * ConcurrentModificationException.
     */
    internal fun removeStaleListeners() {
        interactivityListener.keys.toList().forEach { adBaseManager ->
            if (interactivityListener[adBaseManager]?.get() == null) {
                interactivityListener.remove(adBaseManager)
            }
        }
    }

    /**
     * Does nothing unless the ad player exists and hints that assets should be cached. Only
     * PlayMediaFileAction candidates with PlayMediaFileParams are considered: a non-empty media
     * file is cached, and a null or empty one is logged as an analytics error.
     */
    internal fun precacheAssets(adBaseManagerForModules: AdBaseManagerForModules,
                                actionsMap: MutableMap<Int, Action>, adData: AdDataForModules
    ) {
        val adPlayer = adBaseManagerForModules.adPlayer
        if (adPlayer?.cacheAssetsHint == true) {
            actionsMap.values.forEach { action ->
                if (action is PlayMediaFileAction) {
                    val controlAction = action as PlayMediaFileAction
                    controlAction.actionTypeData.params?.let { params ->
                        (params as? PlayMediaFileParams)?.let { playMediaFileParams ->
                            playMediaFileParams.mediaFile.let {
                                if (!it.isNullOrEmpty()) {
                                    CacheManager.addAssetToCache(it)
                                } else {
                                    logPrecacheFailedAnalyticsEvent(adData, adBaseManagerForModules)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun defaultConfiguration() = ConfigInteractiveAd()
    /**
     * A second call only invokes the callback, and a null config means defaults are used. Only
     * JsonDataException is caught when reading the speech value; after that exception, or when the
     * result is not an EventContainer, speechContainer stays null.
     */
    override fun initialize(config: ConfigInteractiveAd?, callback: (() -> Unit)?) {
        if (initialized) {
            callback?.invoke()
            return
        }
        initialized = true
        this.configInteractiveAd = config ?: ConfigInteractiveAd()

        if (this.configInteractiveAd.speech.isNotEmpty()) {
            try {
                speechContainer = (moshi.adapter(EventContainer::class.java).fromJsonValue(this.configInteractiveAd.speech)) as? EventContainer
            } catch (e: JsonDataException) {
                println("expected 'speech' data in zero config does not match model $e")
            }
        }

        // Registration comes after the config and speech events are stored, so the first events
        // handled already see them.
        ModuleManager.add(moduleConnector)
        AdSDK.uiProcessIpcModel?.addListener(this)

        callback?.invoke()
    }

    @VisibleForTesting
    internal fun logPrecacheFailedAnalyticsEvent(adData: AdDataForModules, adBaseManagerForModules: AdBaseManagerForModules) =
        AdSDK.analytics?.let { analyticsInstance ->
            val params = mutableMapOf<String, Any>()
            params.putAll(AnalyticsUtil.defaultAnalyticsParams(
                adBaseManagerForModules,
                adData,
                null
            ))
            params["precacheEnabled"] = true
            params["error"] = SDKError.SDKErrorCode.MISSING_URL.rawValue.toString()
            val customData = adBaseManagerForModules.analyticsLifecycle?.customData?.let {
                it.params?.let { toMap ->
                    return@let toMap.toMap()
                }?:return@let null
            }

            val event = AnalyticsEvent(
                "interactive-manager-schedule-precache-error",
                "IADS",
                AnalyticsCollector.Level.ERROR,
                params,
                customData
            )

            analyticsInstance.log(event)
        }


    /**
     * Starts a snapshot of the queued actions and then removes exactly those. Any action queued
     * while they were starting stays in the list for the next foreground change.
     */
    override fun onUpdateProcessState(newForegroundState: Boolean) {
        // if we are in the foreground, perform the background actions
        if (newForegroundState) {
            val startedActions = backgroundActionsList.toList()
            startedActions.forEach {
                it.start()
            }
            backgroundActionsList.removeAll(startedActions)
        }
    }

    /**
     * A later call replaces the listener for the same manager, and passing null removes it. Only a
     * weak reference is kept, so the caller must hold the listener strongly or events are silently
     * dropped.
     */
    fun setInteractivityListener(adBaseManager: AdBaseManager, interactivityListener: InteractivityListener?) {
        removeStaleListeners()
        if (interactivityListener != null) {
            this.interactivityListener[adBaseManager] = WeakReference(interactivityListener)
        } else {
            this.interactivityListener.remove(adBaseManager)
        }
    }

    /**
     * Does nothing when not initialized. It unregisters first so no events arrive while clearing,
     * then cleans up every interactive of every manager and ad before resetting all state and the
     * config.
     */
    override fun uninitialize() {
        if (!initialized) { return }
        initialized = false
        AdSDK.uiProcessIpcModel?.removeListener(this)
        ModuleManager.remove(moduleConnector)
        // Maps each manager to lists of interactive lists; flattening twice yields one list of all
        // interactives.
        interactiveMatrix.map { outerEntry ->
            val innerMap = outerEntry.value
            innerMap.map { innerEntry ->
                val imaInteractives = innerEntry.value
                imaInteractives
            }
        }.flatten().flatten().forEach { it.cleanup() }
        interactiveMatrix.clear()
        extendedAdMatrix.clear()
        speechContainer = null
        interactivityListener.clear()
        backgroundActionsList.clear()
        configInteractiveAd = ConfigInteractiveAd()
    }

    /**
     * Returns a copy with maxMicOpen clamped to the bounds, for example 2.0 becomes 5.0, 45.0
     * becomes 30.0 and 12.0 stays 12.0. Input that is not a ConfigInteractiveAd yields the
     * defaults.
     */
    override fun validatedConfiguration(config: Any): ConfigInteractiveAd {
        (config as? ConfigInteractiveAd)?.let {
            val maxMicOpen = it.maxMicOpen.coerceAtLeast(MAX_MIC_OPEN_MIN).coerceAtMost(MAX_MIC_OPEN_MAX)
            return ConfigInteractiveAd(
                it.enabled,
                it.enableAWSTranscriber,
                maxMicOpen,
                it.ignoreSilenceDuration,
                it.speech
            )
        }

        return ConfigInteractiveAd()
    }
}
