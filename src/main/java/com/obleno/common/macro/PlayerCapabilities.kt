/*
 * Lists player capabilities, each paired with the lowercase string held in rawValue.
 */
package com.obleno.common.macro

enum class PlayerCapabilities(public val rawValue: String) {
    SKIP("skip"),
    MUTE("mute"),
    AUTOPLAY("autoplay"),
    MAUTOPLAY("mautoplay"),
    FULLSCREEN("fullscreen"),
    ICON("icon")
}
