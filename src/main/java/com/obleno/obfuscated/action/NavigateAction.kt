package com.obleno.obfuscated.action

import android.content.Intent
import android.net.Uri
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.NavigateParams

/**
 * Shows the place (coordinates and label, or the query) in the ad's navigation app, in any map app
 * when that one is absent, or opens the fallback URI when no app takes it.
 */
internal class NavigateAction(data: ActionTypeData) : BaseAction(data) {
    override fun start() {
        val params = actionTypeData.params as? NavigateParams ?: return finished()
        val query = if (params.latitude != null && params.longitude != null) {
            "${params.latitude},${params.longitude}" + (params.label?.let { "($it)" } ?: "")
        } else {
            params.query.orEmpty()
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query)))
        val packageManager = context?.packageManager
        params.navigationApp?.let { app ->
            if (packageManager?.getLaunchIntentForPackage(app) != null) intent.setPackage(app)
        }
        if (packageManager != null && intent.resolveActivity(packageManager) == null && params.fallbackUri != null) {
            return startIntent(Intent(Intent.ACTION_VIEW, Uri.parse(params.fallbackUri)))
        }
        startIntent(intent)
    }
}
