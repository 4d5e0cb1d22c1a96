/*
 * Holds the parameters for playing a media file. Its Moshi adapter maps each property to the JSON
 * key named in the companion constants, and it reads interactiveInfo through an adapter qualified
 * by DataString.
 */
package com.obleno.interactivead.internal.model

import com.obleno.interactivead.internal.model.helper.DataString
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlayMediaFileParams(

    @Json(name = PlayMediaFileParams.FIELD_MEDIA_FILE)
    val mediaFile: String? = null,

    @DataString
    @Json(name = PlayMediaFileParams.FIELD_INTERACTIVE_INFO)
    internal val interactiveInfo: String? = null,

    @Json(name = PlayMediaFileParams.FIELD_MEDIA_FILE_DURATION)
    val mediaFileDuration: Long = 0

    ) : Params() {

    companion object {
        internal const val FIELD_MEDIA_FILE = "mediaFile"
        internal const val FIELD_INTERACTIVE_INFO = "interactiveInfo"
        internal const val FIELD_MEDIA_FILE_DURATION = "mediaFileDuration"
    }
}
