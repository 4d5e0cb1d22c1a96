package com.obleno.obfuscated.action

import android.content.Intent
import android.net.Uri
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.CallParams

/** Dials the number, or calls it at once when the ad asks for a direct call. */
internal class CallAction(data: ActionTypeData) : BaseAction(data) {
    override fun start() {
        val params = actionTypeData.params as? CallParams ?: return finished()
        val action = if (params.directCall) Intent.ACTION_CALL else Intent.ACTION_DIAL
        startIntent(Intent(action, Uri.fromParts("tel", params.number, null)))
    }
}
