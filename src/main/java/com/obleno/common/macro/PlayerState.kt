/*
 * Lists player states; FOREGROUND and BACKGROUND map to past-tense raw strings.
 */
package com.obleno.common.macro

enum class PlayerState(public val rawValue:String) {
    MUTED("muted"),
    FULLSCREEN("fullscreen"),
    FOREGROUND("foregrounded"),
    BACKGROUND("backgrounded")
}
