/*
 * Holds one ad record (duration, ID and epoch) and converts it to and from the Polling.AdInfo
 * protobuf message. All three fields are required.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Polling
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdInfoModel(val adDuration: Long, val adID: String, val epoch: Long) {

    /**********************************************************************************************
    *                                               COMPANION                                     *
    **********************************************************************************************/
    companion object {
        /**
         * Copies the three message fields directly, so any unset field arrives as the message's
         * default value.
         */
        fun instanceFromProtoStructure(adInfo: Polling.AdInfo) = AdInfoModel(
            adInfo.adDuration,
            adInfo.adID,
            adInfo.epoch
        )
    }

    /**********************************************************************************************
    *                                     PROTO STRUCTURE EXPORT                                  *
    **********************************************************************************************/
    fun getProtoStructure(): Polling.AdInfo? = try {
        Polling.AdInfo.newBuilder().setAdDuration(adDuration).setAdID(adID).setEpoch(epoch).build()
    } catch (e: Exception) {
        // Any exception thrown while building is swallowed and returned as null, so callers must
        // handle a missing message.
        null
    }
}
