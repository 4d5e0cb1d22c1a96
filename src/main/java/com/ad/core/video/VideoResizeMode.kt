/*
 * Maps stored integer codes to surface resize rules; toVideoResizeMode returns null when no entry
 * carries the given code.
 */
package com.ad.core.video

/**
 * [android.view.SurfaceView] and/or [android.view.TextureView] resizing rules.
 */
enum class VideoResizeMode(val rawValue: Int) {
    FIT(0),
    FIXED_WIDTH(1),
    FIXED_HEIGHT(2),
    FILL(3),
    ZOOM(4);

    companion object {
        fun toVideoResizeMode(value: Int): VideoResizeMode? {
            return values().firstOrNull { it.rawValue == value }
        }
    }
}
