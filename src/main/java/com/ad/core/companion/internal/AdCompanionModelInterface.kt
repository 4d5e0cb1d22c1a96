package com.ad.core.companion.internal

import android.view.MotionEvent
import com.ad.core.companion.CompanionResourceType

/**
 * The [AdCompanionModelInterface] defines the methods a companion model implements,
 * for managing different event notifications
 */
internal interface AdCompanionModelInterface {

    /**
     * The service passes itself right after creating each model, so initialization and update
     * results go back to the bound client.
     */
    fun setListener(l: Listener?)
    fun initialize()
    fun register(): Boolean
    fun unregister()
    fun fireCreatedViewTrackingUrls()
    fun checkForNewData()
    fun fireCompanionClickTrackingUrls()
    fun cleanup()
    /**
     * errorCode is null when the client sent none; the service turns its -1 marker into null
     * before calling this.
     */
    fun onContentFailedToLoad(errorCode: Int?, errorDescription: String?)
    /**
     * Receives only events that arrived as a MotionEvent under the "event" key.
     */
    fun notifyMotionEventUp(event: MotionEvent)

    /**
     * The [Listener] interface is used to be aware of events happening inside the model
     */
    interface Listener {

        /**
         * This method gets called when initialization is finished
         */
        fun onInitializationFinished(companionId: Int)

        /**
         * Passes the companion data, so that the companion can update its views
         *
         * @param companionId The id representing the current companion
         * @param shouldUpdate Is a [Boolean] indicating if the update should happen.
         * @param companionResource The companion resource
         * @param companionResourceType The type of the resource
         * @param companionClickThrough The clickthrough url
         * @param companionWidth The width of the companion
         * @param companionHeight The height of the companion
         */
        fun onUpdate(
                companionId: Int,
                shouldUpdate: Boolean,
                companionResource: String?,
                companionResourceType: CompanionResourceType?,
                companionClickThrough: String?,
                companionWidth: Int?,
                companionHeight: Int?
        )
    }
}
