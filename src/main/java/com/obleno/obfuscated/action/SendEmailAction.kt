/*
 * Builds a mailto intent for the address and passes it to startIntent, which tracks and finishes.
 */
package com.obleno.obfuscated.action

import android.content.Intent
import android.net.Uri
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.SendEmailParams

/** Opens a mail to the address with the subject and content. */
internal class SendEmailAction(data: ActionTypeData) : BaseAction(data) {
    override fun start() {
        val params = actionTypeData.params as? SendEmailParams ?: return finished()
        // A null email becomes an empty address in both the mailto URI and EXTRA_EMAIL, while a
        // null subject or content is put as a null extra.
        startIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + params.email.orEmpty()))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(params.email.orEmpty()))
            .putExtra(Intent.EXTRA_SUBJECT, params.subject)
            .putExtra(Intent.EXTRA_TEXT, params.content))
    }
}
