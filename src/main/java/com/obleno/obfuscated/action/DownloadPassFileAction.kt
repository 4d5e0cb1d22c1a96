package com.obleno.obfuscated.action

import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.DownloadPassParams

/** Downloads the pass file with its MIME type, or the fallback image when there is no pass. */
internal class DownloadPassFileAction(data: ActionTypeData) : BaseAction(data) {
    override fun start() {
        val params = actionTypeData.params as? DownloadPassParams
        if (params?.passFileUrl != null) {
            download(params.passFileUrl, params.passMimeType, null, null)
        } else {
            download(params?.fallbackImageUrl, null, null, null)
        }
    }
}
