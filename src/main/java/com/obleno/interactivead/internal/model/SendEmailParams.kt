/*
 * Holds an optional email address, content and subject as nullable strings, each defaulting to
 * null when its JSON key is absent; the companion constants give the key names.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SendEmailParams(

    @Json(name = SendEmailParams.FIELD_EMAIL)
    val email: String? = null,

    @Json(name = SendEmailParams.FIELD_CONTENT)
    val content: String? = null,

    @Json(name = SendEmailParams.FIELD_SUBJECT)
    val subject: String? = null,

    ) : Params() {

    companion object {
        const val FIELD_EMAIL = "email"
        const val FIELD_CONTENT = "content"
        const val FIELD_SUBJECT = "subject"
    }
}
