/*
 * Plays a URL through ExoPlayer, creating the player lazily and rebuilding it on each load. load
 * releases any current player and builds a new one with an adaptive track selector and a
 * PlaybackEventListener that receives player, debug, metadata and media-source events; it then
 * picks a media source from the URL's inferred content type and prepares it. The other controls
 * call ensureInitialized first, so they create a player on demand and, when creation fails, do
 * nothing or return -1 or false. The view container, playback parameters and user agent are kept
 * in fields so that each newly built player or data source picks them up.
 */
package com.obleno.sdk.player.playback.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.player.OblenoMediaPlayer;
import com.obleno.sdk.player.PlaybackParameters;
import com.obleno.sdk.player.http.UserAgentUtil;
import com.obleno.sdk.player.playback.AbstractPlayer;
import com.obleno.sdk.player.playback.exoplayer.http.PlaybackEventListener;
import com.obleno.sdk.player.playback.exoplayer.http.UserAgentHttpDataSourceFactory;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

public class ExoPlayerImpl extends AbstractPlayer {

    /**
     * Tag passed to each Logger call in this class and used in the API-level message.
     */
    private static final String logTag = "a";

    /**
     * Static, so one meter is shared by every instance; it measures transfers for the HTTP
     * factories and feeds adaptive track selection.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

    private DataSource.Factory dataSourceFactory;
    private UserAgentHttpDataSourceFactory httpDataSourceFactory;
    private DefaultTrackSelector trackSelector;
    private SimpleExoPlayer exoPlayer;
    private boolean playWhenReady;
    private String url;
    private SimpleExoPlayerView playerView;
    private String userAgent;
    private PlaybackEventListener eventListener;
    /**
     * Main-looper handler given to the media sources, so their events reach eventListener on the
     * main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept across player rebuilds; initPlayer applies it to each new player.
     */
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    /**
     * Not cleared by release, so a player built later by load or ensureInitialized is attached to
     * the same container again.
     */
    private ViewGroup playerContainer;
    private boolean controllerAutoShow;
    private View.OnClickListener clickListener;

    public ExoPlayerImpl(Context context, OblenoMediaPlayer.PlaybackListener listener) {
        super(context, listener);
    }

    /**
     * SmoothStreaming and DASH get a freshly built factory for the manifest and the shared
     * dataSourceFactory for chunks, while HLS and other formats use dataSourceFactory directly.
     * Returns null when construction throws or the type is unknown, which load reports as an
     * error.
     */
    private MediaSource buildMediaSource(Uri uri) {
        String overrideExtension = null;
        // overrideExtension is always null, so the type always comes from Util.inferContentType on
        // the URI; for example, a URL ending in .m3u8 yields TYPE_HLS.
        int type = TextUtils.isEmpty(overrideExtension) ? Util.inferContentType(uri) :
                Util.inferContentType("." + overrideExtension);
        switch (type) {
            case C.TYPE_SS:
                try {
                    // Building this manifest factory also replaces httpDataSourceFactory with a
                    // new instance.
                    return new SsMediaSource(uri, buildDataSourceFactory(bandwidthMeter), new
                            DefaultSsChunkSource.Factory(dataSourceFactory), handler, eventListener);
                } catch (Throwable t) {
                    Logger.log(LoggingBehavior.ERRORS, logTag, " Error playing smoothstreaming with reason: " + t.getClass
                            ().getSimpleName() + ": " + t.getMessage());
                    return null;
                }
            case C.TYPE_DASH:
                try {
                    return new DashMediaSource(uri, buildDataSourceFactory(bandwidthMeter),
                            new DefaultDashChunkSource.Factory(dataSourceFactory), handler, eventListener);
                } catch (Throwable t) {
                    Logger.log(LoggingBehavior.ERRORS, logTag, " Error playing dash with reason: " + t.getClass().getSimpleName() + ": " + t.getMessage());
                    return null;
                }
            case C.TYPE_HLS:
                try {
                    return new HlsMediaSource(uri, dataSourceFactory, handler, eventListener);
                } catch (Throwable t) {
                    Logger.log(LoggingBehavior.ERRORS, logTag, " Error playing hls with reason: " + t.getClass()
                            .getSimpleName() + ": " + t.getMessage());
                    return null;
                }
            case C.TYPE_OTHER:
                // Not wrapped in try, so an exception thrown by this constructor reaches the
                // caller of load.
                return new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(), handler, eventListener);
            default: {
                Logger.log(LoggingBehavior.ERRORS, logTag, "Unsupported type");
                return null;
            }
        }
    }

    /**
     * Wraps the HTTP factory in DefaultDataSourceFactory so that non-HTTP URIs such as local files
     * can be read too, with transfers reported to the bandwidth meter.
     */
    private DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(context, bandwidthMeter, buildHttpDataSourceFactory(bandwidthMeter));
    }


    private HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // The fallback is written back to userAgent, so later factories reuse it until
        // setUserAgent replaces it.
        if (userAgent == null || userAgent.isEmpty()) {
            //fallback
            this.userAgent = UserAgentUtil.getUserAgent(context, OblenoMediaPlayer.class.getSimpleName(), "ExoPlayerLib/2.9.0");
        }
        // Each call replaces httpDataSourceFactory, so the field holds only the newest factory.
        httpDataSourceFactory = new UserAgentHttpDataSourceFactory(userAgent, bandwidthMeter);
        return httpDataSourceFactory;
    }

    /**
     * Builds a fresh player and the objects around it; load releases any previous player first,
     * and ensureInitialized calls this only when none exists.
     */
    private void initPlayer() {
        try {
            dataSourceFactory = buildDataSourceFactory(bandwidthMeter);
            // Adaptive bitrate streaming
            final AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            // Create track selector.
            trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
            // Create playback event listener
            eventListener = new PlaybackEventListener(this, trackSelector, listener);
            // The same track selector that was handed to PlaybackEventListener drives this player.
            exoPlayer = ExoPlayerFactory.newSimpleInstance(context, trackSelector);
            exoPlayer.addListener(eventListener);
            exoPlayer.setAudioDebugListener(eventListener);
            exoPlayer.setVideoDebugListener(eventListener);
            exoPlayer.setMetadataOutput(eventListener);
            // Applies the stored speed and pitch, so values set before loading survive the
            // rebuild.
            exoPlayer.setPlaybackParameters(new com.google.android.exoplayer2.PlaybackParameters(playbackParameters.speed, playbackParameters.pitch));
            // Reattaches a view when attachView was called earlier, for example before the first
            // load or before a reload.
            if (playerContainer != null) {
                attachPlayerView(playerContainer);
            }
        } catch (Throwable t) {
            // Below API 16 the failure is logged as a developer error about the minimum API level
            // instead of with the exception message.
            boolean isApiError = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
            Logger.log(isApiError ?
                            LoggingBehavior.DEVELOPER_ERRORS : LoggingBehavior.ERRORS,
                    logTag,
                    isApiError ? " API level " + Build.VERSION_CODES.JELLY_BEAN + " required to use " + logTag :
                            t.getMessage());
            // If creation failed before exoPlayer was assigned it stays null, so the next control
            // call retries initialization and may report again.
            listener.onPlayerError(new Exception(t));
        }
    }

    /**
     * Lazily creates the player for controls called before load; the lock, shared with load, stops
     * two threads that both see null from each building a player here.
     */
    private void ensureInitialized() {
        synchronized (this) {
            if (exoPlayer == null) {
                initPlayer();
            }
        }
    }

    @Override
    public final void release() {
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
            listener.onStopped();
        }
        if (playerView != null) {
            // The view is removed from whatever parent currently holds it.
            ViewGroup overlay = (ViewGroup)playerView.getParent();
            if(overlay != null) {
                overlay.removeView(playerView);
            }
            playerView = null;
        }
        trackSelector = null;
        eventListener = null;
    }

    @Override
    public final void seekTo(long positionMs) {
        ensureInitialized();
        if(exoPlayer != null) {
            exoPlayer.seekTo(positionMs);
        }
    }

    @Override
    public final void attachView(ViewGroup playerContainer, boolean controllerAutoShow, View.OnClickListener clickListener) {
        this.playerContainer = playerContainer;
        this.controllerAutoShow = controllerAutoShow;
        this.clickListener = clickListener;
        // If no player exists yet, initPlayer attaches the view once one is built.
        if(exoPlayer != null) {
            attachPlayerView(playerContainer);
        }
    }

    @Override
    public final void setPlaybackParameters(PlaybackParameters playbackParameters) {
        // Stored first so that a player built later also uses these values.
        this.playbackParameters = playbackParameters;
        if (exoPlayer != null) {
            exoPlayer.setPlaybackParameters(new com.google.android.exoplayer2.PlaybackParameters(playbackParameters.speed, playbackParameters
                    .pitch));
        }
    }

    @Override
    public final void setUserAgent(String userAgent) {
        // Read only when data-source factories are built, in initPlayer and for SmoothStreaming or
        // DASH manifests, so an already prepared source keeps the earlier agent.
        this.userAgent = userAgent;
    }

    @Override
    public final void load(String url, boolean playWhenReady) {
        this.url = url;
        this.playWhenReady = playWhenReady;
        // Release and rebuild run under the same lock as ensureInitialized, so another control
        // cannot create a player in between.
        synchronized (this) {
            release();
            initPlayer();
        }
        if (this.exoPlayer != null) {
            // Set before prepare, so playback starts on its own once ready only when the caller
            // asked for it.
            this.exoPlayer.setPlayWhenReady(this.playWhenReady);
            MediaSource mediaSource = buildMediaSource(Uri.parse(url));
            // The rebuilt player is left in place without a prepared source, so later controls act
            // on an empty player.
            if (mediaSource == null) {
                listener.onPlayerError(new Exception("Unable to build a media source"));
                return;
            }
            this.exoPlayer.prepare(mediaSource);
        }
    }

    @Override
    public final void play() {
        // play, pause and resume only toggle playWhenReady; on a player created here without load,
        // nothing is prepared, so nothing plays.
        ensureInitialized();
        if (this.exoPlayer != null) {
            this.exoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public final void reset() {
        // Same as release; the URL and view container are still kept.
        release();
    }

    @Override
    public final void pause() {
        ensureInitialized();
        if (this.exoPlayer != null) {
            this.exoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public final void resume() {
        ensureInitialized();
        if (this.exoPlayer != null) {
            this.exoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public final boolean isLoading() {
        ensureInitialized();
        return this.exoPlayer != null ? this.exoPlayer.isLoading() : false;
    }

    @Override
    public final long getBufferedDuration() {
        // Returns the buffered position relative to the start of the current period, not the
        // amount buffered ahead of the playhead; -1 means no player.
        ensureInitialized();
        if (this.exoPlayer != null) {
            long originalBufferedPosition = this.exoPlayer.getBufferedPosition();
            Timeline timeline = exoPlayer.getCurrentTimeline();
            // Example: a buffered position of 15000 ms and a period starting 5000 ms into the
            // window gives 10000 ms. With an empty timeline the raw value is returned.
            if(!timeline.isEmpty()) {
                // Subtract the current period's offset within the window
                long periodOffsetMs = timeline.getPeriod(this.exoPlayer.getCurrentPeriodIndex(), new Timeline.Period())
                        .getPositionInWindowMs();
                originalBufferedPosition -= periodOffsetMs;
            }
            return originalBufferedPosition;
        } else {
            return -1;
        }
    }

    /**
     * Returns the position of the playback head, in milliseconds.
     */
    @Override
    public long getCurrentPosition() {
        // Same period adjustment as getBufferedDuration: a position of 8000 ms with a period
        // offset of 3000 ms returns 5000 ms.
        ensureInitialized();
        if (this.exoPlayer != null) {
            long originalCurrentPosition = this.exoPlayer.getCurrentPosition();
            Timeline timeline = exoPlayer.getCurrentTimeline();
            if(!timeline.isEmpty()) {
                // Subtract the current period's offset within the window
                long periodOffsetMs = timeline.getPeriod(this.exoPlayer.getCurrentPeriodIndex(), new Timeline.Period())
                        .getPositionInWindowMs();
                originalCurrentPosition -= periodOffsetMs;
            }
            return originalCurrentPosition;
        } else {
            return -1;
        }
    }

    @Override
    public final long getDuration() {
        ensureInitialized();
        // -1 only when no player exists; otherwise ExoPlayer's own value, which is C.TIME_UNSET
        // while the duration is unknown.
        return this.exoPlayer != null ? this.exoPlayer.getDuration() : -1;
    }

    @Override
    public final String getUrl() {
        // Reports the last URL passed to load, even after release or reset.
        return this.url;
    }

    /**
     * Replaces everything in the container with a new full-size SimpleExoPlayerView bound to the
     * current player. Errors are only logged, so the listener hears nothing when the view cannot
     * be set up.
     */
    private void attachPlayerView(ViewGroup playerContainer) {
        try {
            playerContainer.removeAllViews();
            playerView = new SimpleExoPlayerView(playerContainer.getContext());
            // A negative timeout keeps the controller visible until it is hidden explicitly,
            // instead of fading after a delay.
            playerView.setControllerShowTimeoutMs(-1);
            playerView.setControllerAutoShow(controllerAutoShow);
            playerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            playerContainer.addView(playerView);
            playerView.setPlayer(exoPlayer);
            // The click listener is set on the video surface view, not on playerView itself.
            playerView.getVideoSurfaceView().setOnClickListener(clickListener);
        } catch (Throwable t) {
            Logger.log(LoggingBehavior.ERRORS, logTag, " Error setting a PlayerView with reason: " + t.getMessage());
        }

    }
}
