package com.ad.core.video

/**
 * Where the video of the ad now playing stands.
 */
enum class AdVideoPlayState {
    BUFFERING,
    PLAYING,
    PAUSED,
    FINISHED
}
