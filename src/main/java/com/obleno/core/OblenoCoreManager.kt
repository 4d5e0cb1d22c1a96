/*
 * Holds process-wide SDK state: privacy and streaming settings, the player id, a shared Room
 * database and a persistent unique id. Loading the object registers a config listener. Whenever a
 * config event carries complete pinpoint credentials, that listener swaps a fresh analytics
 * connector into AdSDK.analytics. initialize fills the player id, database and unique id from the
 * application context. cleanup clears the player id, consent, database and listener.
 */
package com.obleno.core

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.room.Room
import com.ad.core.AdSDK
import com.obleno.core.db.internal.OblenoCoreDatabase
import com.obleno.core.privacy.CCPAConfig
import com.obleno.core.privacy.GDPRConsent
import com.obleno.core.streaming.AfrConfig
import com.obleno.core.zc.ZCEventType
import com.obleno.core.zc.ZCManager
import com.obleno.core.zc.ZCManagerListener
import com.obleno.core.zc.model.ZCConfig
import com.obleno.obfuscated.pinpoint.AwsPinpointConnector
import java.util.UUID

object OblenoCoreManager {
    var gdprConsent: GDPRConsent = GDPRConsent.NOT_APPLICABLE
    var ccpaConfig: CCPAConfig = CCPAConfig()
    var afrConfig: AfrConfig? = null

    var playerId: String? = null
        private set
    /**
     * Null until initialize runs while an application context is available, and null again after
     * cleanup.
     */
    internal var oblenoCoreDatabase: OblenoCoreDatabase? = null
    private var awsPinpointConnector: AwsPinpointConnector? = null
    /**
     * Stays empty until initialize finds an application context to read or create the stored id.
     */
    internal var awsUniqueId: String = ""


    private val pinpointListener: ZCManagerListener = object: ZCManagerListener {
        override fun onReceiveZCEvent(zcConfig: ZCConfig, eventType: ZCEventType) {
            val pinpointConnector = zcConfig.analytics.connectors["pinpoint"]
            // Proceeds only when a pinpoint entry exists and its access key, secret, region and
            // project id are all non-empty; a missing entry makes each check see null, so no swap
            // happens.
            if (!pinpointConnector?.accessKey.isNullOrEmpty() &&
                !pinpointConnector?.secretAccessKey.isNullOrEmpty() &&
                !pinpointConnector?.region.isNullOrEmpty() &&
                !pinpointConnector?.projectId.isNullOrEmpty()) {
                    // This runs again on every qualifying config event. Each time the previous
                    // connector, having sent the events it holds, is replaced by a new one.
                    awsPinpointConnector?.let { AdSDK.analytics?.remove(it); it.onSend() }
                    awsPinpointConnector = AwsPinpointConnector(zcConfig.analytics)
                    awsPinpointConnector?.let {
                        AdSDK.analytics?.add(it)
                    }
            }
        }
    }

    /**
     * Runs once, on first access to the object, so the listener is registered before any member is
     * used.
     */
    init {
        ZCManager.addListener(pinpointListener)
    }

    fun cleanup() {
        gdprConsent = GDPRConsent.NOT_APPLICABLE
        playerId = null
        ZCManager.removeListener(pinpointListener)
        oblenoCoreDatabase = null
    }

    fun initialize(playerId: String) {
        this.playerId = playerId
        AdSDK.applicationContext?.let {
            oblenoCoreDatabase = Room.databaseBuilder(
                    it,
                    OblenoCoreDatabase::class.java,
                    "obleno-core-database.db"
            ).enableMultiInstanceInvalidation()
                    .build()
        }
        getAwsUniqueIdFromSharedPrefs()?.let {
            awsUniqueId = it
        }
    }

    @VisibleForTesting
    internal fun getAwsUniqueIdFromSharedPrefs(): String? {
        // Returns null without a context. Otherwise a missing or empty stored value is replaced:
        // the first run generates a random UUID, saves it asynchronously with apply and returns
        // it, while later runs return the saved string.
        var uniqueID: String? = null
        AdSDK.applicationContext?.let {
            uniqueID = it.getSharedPreferences("obleno_core_shared_prefs", Context.MODE_PRIVATE).getString("unique_id", null)
            if (uniqueID.isNullOrEmpty()) {
                uniqueID = UUID.randomUUID().toString()
                it.getSharedPreferences("obleno_core_shared_prefs", Context.MODE_PRIVATE).edit().putString("unique_id", uniqueID).apply()
            }
        }
        return uniqueID
    }
}
