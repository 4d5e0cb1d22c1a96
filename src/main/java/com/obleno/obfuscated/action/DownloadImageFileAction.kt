/*
 * Passes the image fields to BaseAction.download, with no MIME type.
 */
package com.obleno.obfuscated.action

import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.DownloadImageParams

/** Downloads the image, with its title and description. */
internal class DownloadImageFileAction(data: ActionTypeData) : BaseAction(data) {
    override fun start() {
        val params = actionTypeData.params as? DownloadImageParams
        // Missing params give a null URL, which download tracks as ERROR before finishing.
        download(params?.imageUrl, null, params?.imageTitle, params?.imageDescription)
    }
}
