package com.obleno.obfuscated.action

import android.os.Handler
import android.os.Looper
import com.obleno.interactivead.InteractivityEvent
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.SkipParams
import com.obleno.obfuscated.tracking.TrackingEvent

/** Announces the skip, then asks for it after the ad's offset; the host's listener skips the ad. */
internal class SkipAction(data: ActionTypeData) : BaseAction(data) {
    override fun start() {
        val offset = (actionTypeData.params as? SkipParams)?.skipOffsetInMillis ?: 0
        listener?.get()?.actionInternalEvent(this, InteractivityEvent.AD_WILL_BE_SKIPPED)
        Handler(Looper.getMainLooper()).postDelayed({
            listener?.get()?.actionInternalEvent(this, InteractivityEvent.SKIP_AD)
            track(TrackingEvent.START)
            finished()
        }, offset.toLong())
    }
}
