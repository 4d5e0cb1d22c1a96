/*
 * Holds one activity record and converts it to and from the Polling.ActivityData protobuf message.
 * transitionType is the only optional field.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Polling
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ActivityData(val epoch: Long, val activities: String, val transitionType: String?) {

    /**********************************************************************************************
    *                                               COMPANION                                     *
    **********************************************************************************************/
    companion object {
        /**
         * transitionType becomes null when the message has the field unset, instead of taking the
         * message's default value.
         */
        fun instanceFromProtoStructure(activityData: Polling.ActivityData) = ActivityData(
            activityData.epoch,
            activityData.activities,
            if (activityData.hasTransitionType()) activityData.transitionType else null
        )
    }

    /**********************************************************************************************
    *                                     PROTO STRUCTURE EXPORT                                  *
    **********************************************************************************************/
    fun getProtoStructure(): Polling.ActivityData? = try {
        // The setter runs only for a non-null transitionType; otherwise the proto field stays
        // unset.
        Polling.ActivityData.newBuilder().setActivities(activities).setEpoch(epoch).apply { this@ActivityData.transitionType?.let { setTransitionType(it) } }.build()
    } catch (e: Exception) {
        // Any exception while building is swallowed and returned as a null result.
        null
    }



}
