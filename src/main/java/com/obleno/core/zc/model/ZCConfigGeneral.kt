/*
 * Groups location and motion-activity settings, each built from its no-argument default when
 * missing.
 */
package com.obleno.core.zc.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ZCConfigGeneral(
    val location: ZCConfigLocation = ZCConfigLocation(),
    val motionActivity: ZCConfigMotionActivity = ZCConfigMotionActivity()
)
