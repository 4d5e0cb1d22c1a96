package com.obleno.obfuscated.tracking

/**
 * The moments of an interactive whose URLs are called: the key of `trackingEvents` in the ad's
 * method and action data.
 */
internal enum class TrackingEvent(val value: String) {
    START("start"),
    DETECT("detect"),
    NOT_DETECT("notDetect"),
    ERROR("error"),
}
