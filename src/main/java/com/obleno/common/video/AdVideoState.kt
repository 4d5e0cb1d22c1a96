/*
 * Five ad video display states, each carrying a fixed integer code.
 */
package com.obleno.common.video

enum class AdVideoState(val rawValue: Int) {
    MINIMIZED(0),
    COLLAPSED(1),
    NORMAL(2),
    EXPANDED(3),
    FULLSCREEN(4);

    companion object {
        /**
         * Scans all states in order; a code with no match, such as 5 or -1, returns null.
         */
        fun toAdVideoState(value: Int): AdVideoState? {
            for (state in values()) {
                if (state.rawValue == value) {
                    return state
                }
            }
            return null
        }
    }
}
