package com.ad.core.video

/**
 * Enum used to define what surface should be used when displaying the video
 * - [VideoSurfaceType.SURFACE_VIEW] Uses [android.view.SurfaceView] to display the video frames.
 * - [VideoSurfaceType.TEXTURE_VIEW] Uses [android.view.TextureView] to display the video frames.
 * - [VideoSurfaceType.AUTO_SELECT] Instead of selecting between [VideoSurfaceType.SURFACE_VIEW] and
 * [VideoSurfaceType.TEXTURE_VIEW] the surface is selected automatically
 * - [VideoSurfaceType.NONE] No surface
 */
enum class VideoSurfaceType(val rawValue: Int) {
    AUTO_SELECT(-1),
    NONE(0),
    SURFACE_VIEW(1),
    TEXTURE_VIEW(2);

    companion object {
        /**
         * Raw values run from -1 to 2; any other value maps to null rather than a default.
         */
        fun toVideoSurfaceType(value: Int): VideoSurfaceType? {
            return values().firstOrNull() { it.rawValue == value }
        }
    }
}
