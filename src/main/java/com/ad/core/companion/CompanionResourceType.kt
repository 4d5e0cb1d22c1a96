/*
 * Lists the companion resource kinds with integer codes; an unknown code maps to null.
 */
package com.ad.core.companion

enum class CompanionResourceType(val rawValue: Int) {
    STATIC(0),
    HTML(1),
    IFRAME(2);

    companion object {
        fun toCompanionResourceType(rawValue: Int) = values().firstOrNull { it.rawValue == rawValue }
    }
}
