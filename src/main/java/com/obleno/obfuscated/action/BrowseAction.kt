package com.obleno.obfuscated.action

import android.content.Intent
import android.net.Uri
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.BrowseParams

/** Opens the URL, unless the host presents it itself as a coupon. */
internal class BrowseAction(data: ActionTypeData) : BaseAction(data) {
    override fun start() {
        val uri = Uri.parse((actionTypeData.params as? BrowseParams)?.url ?: return finished())
        if (listener?.get()?.shouldOverrideCouponPresenting(uri) == true) return finished()
        startIntent(Intent(Intent.ACTION_VIEW, uri))
    }
}
