package com.obleno.obfuscated.action

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ad.core.AdSDK
import com.obleno.interactivead.internal.action.Action
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.obfuscated.tracking.TrackingEvent
import java.lang.ref.WeakReference

/**
 * What every action shares: its data, its listener, and ending by starting an intent.
 */
internal abstract class BaseAction(override val actionTypeData: ActionTypeData) : Action {

    override var listener: WeakReference<Action.ActionListener>? = null

    protected val context: Context?
        get() = AdSDK.applicationContext

    /** Starts the intent outside any activity, then reports the action started (or failed) and done. */
    protected fun startIntent(intent: Intent) {
        try {
            context?.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            track(TrackingEvent.START)
        } catch (e: ActivityNotFoundException) {
            track(TrackingEvent.ERROR)
        }
        finished()
    }

    /** Hands the file to the DownloadManager, which notifies when it is done. */
    protected fun download(url: String?, mimeType: String?, title: String?, description: String?) {
        val downloadManager = context?.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
        if (url == null || downloadManager == null) {
            track(TrackingEvent.ERROR)
        } else {
            val request = DownloadManager.Request(Uri.parse(url))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            mimeType?.let { request.setMimeType(it) }
            title?.let { request.setTitle(it) }
            description?.let { request.setDescription(it) }
            downloadManager.enqueue(request)
            track(TrackingEvent.START)
        }
        finished()
    }

    protected fun track(event: TrackingEvent) {
        listener?.get()?.actionTrackEvent(this, event)
    }

    protected fun finished() {
        listener?.get()?.actionDidFinish(this)
    }
}
