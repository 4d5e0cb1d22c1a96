/*
 * Wraps an ExoPlayer SimpleExoPlayer behind the inherited media-player callbacks and the AdPlayer
 * listener interface, with two ways to feed it. prepare() plays the single stream in `source` as
 * one progressive source. load() and enqueue() instead build a ConcatenatingMediaSource playlist,
 * alongside an `assets` list that tracks each entry's load state, and both lists are always
 * changed at the same index. ExoPlayer events (state changes, position discontinuities, load
 * events, metadata, volume) are turned into transitions of `status` and passed on to weakly held
 * AdPlayer listeners and to the inherited error, prepared, completion and seek listeners. A
 * partial wake lock is acquired by start() and released by release().
 */
package fr.synonia.nrj.services.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obleno.common.AdPlayer;
import com.obleno.common.macro.PlayerCapabilities;
import com.obleno.common.macro.PlayerState;
import com.obleno.common.video.AdVideoState;
import com.obleno.player.CacheManager;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.metadata.id3.ApicFrame;
import com.google.android.exoplayer2.metadata.id3.CommentFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.util.Util;

import fr.synonia.nrj.BaseApplication;
import fr.synonia.nrj.models.WebRadios;
import fr.synonia.nrj.player.NRJPlayer;
import fr.synonia.nrj.utils.NetworkUtils;
import fr.synonia.nrj.utils.UserAgentUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class ExoMediaPlayer extends AbstractMediaPlayer implements Player.EventListener, MetadataOutput, AnalyticsListener, CacheManager.Listener, AudioListener {

    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    private SimpleExoPlayer exoPlayer;
    private boolean enqueueEnabled;
    private boolean cacheAssets;
    /**
     * Set once to true in the constructor and only reported through isBufferingWhilePaused().
     */
    private final boolean bufferingWhilePaused;
    /**
     * Stream address read by prepare(); setDataSource(String) replaces it.
     */
    public String source;
    /**
     * Weak references, so registering does not keep a listener alive; cleared entries are skipped
     * on every notification and removed by pruneListeners() on add and remove.
     */
    private ConcurrentLinkedQueue<WeakReference<AdPlayer.Listener>> listeners;
    /**
     * Parallel to playlist: entry i here describes media source i there, which is also the
     * windowIndex ExoPlayer reports in load events.
     */
    private CopyOnWriteArrayList assets;
    private final ConcatenatingMediaSource playlist;
    /**
     * Playlist index of the playing item, or -1 when nothing has been loaded through load() or
     * enqueue().
     */
    private int currentIndex;
    /**
     * While true, buffering callbacks are not sent to listeners; it is set for a seek to the next
     * item and for the first enqueued item, and cleared on the next READY that follows buffering.
     */
    private boolean seekingToTrackEnd;
    private AdPlayer.Status status;
    /**
     * Seconds; null until the first READY state or after reset(), then refreshed on each track
     * change.
     */
    private Double durationSeconds;
    private Context context;
    private String playerName;
    private final ArrayList<PlayerCapabilities> playerCapabilities;
    /**
     * Only compared with FULLSCREEN, in getPlayerState().
     */
    private AdVideoState videoState;
    private TrackSelectionListener trackSelectionListener;

    /**
     * Fields are assigned before initPlayer() because building the player reads context.
     */
    ExoMediaPlayer(final Context context, final String source) {

        // Instantiate variables
        this.context = context;
        this.source = source;
        enqueueEnabled = true;
        cacheAssets = true;
        bufferingWhilePaused = true;
        assets = new CopyOnWriteArrayList<>();
        playlist = new ConcatenatingMediaSource();
        // -1 marks an empty playlist; enqueue() moves it to 0 when the first item arrives.
        currentIndex = -1;
        seekingToTrackEnd = false;
        status = AdPlayer.Status.INITIALIZED;
        listeners = new ConcurrentLinkedQueue<>();
        playerName = "ExoPlayerNRJ";

        // Setup player
        listeners = new ConcurrentLinkedQueue<>();
        playerCapabilities = new ArrayList<>(Arrays.asList(PlayerCapabilities.SKIP, PlayerCapabilities.MUTE, PlayerCapabilities.FULLSCREEN));

        initPlayer();

        // No lock exists yet, so this only creates one and does not acquire it.
        refreshWakeLock(context);
    }

    /*
     * Internals
     */

    private MediaSource createMediaSource(String sourceString) {

        // Type inference sees the URI without its query, while the full URI, query included, is
        // what gets loaded and stored as the tag. Every branch tags its MediaItem with the full
        // sourceString; dequeue() and onPositionDiscontinuity() later read that tag back as the
        // cache key.
        Uri strippedUri = Uri.parse(sourceString).buildUpon().clearQuery().build();
        Uri uri = Uri.parse(sourceString);
        MediaSource mediaSource = null;

        // Case-insensitive prefix match; raw resources skip type inference and caching and are
        // always read progressively.
        if (StringsKt.startsWith(sourceString, "rawresource://", true)) {
            // Method reference standing in for DataSource.Factory, giving a new
            // RawResourceDataSource on each call.
            DataSource.Factory factory = this::createRawDataSource;
            mediaSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(
                    new MediaItem.Builder().setTag(sourceString).setUri(uri).build());
        } else {
            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(UserAgentUtils.getUserAgent());
            int type = Util.inferContentType(strippedUri);
            // DASH, HLS and SmoothStreaming get their own source types; anything else, such as an
            // MP3 file or an extensionless stream, falls to progressive.
            switch (type) {
                case C.TYPE_DASH:
                    mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(
                            new MediaItem.Builder().setTag(sourceString).setUri(uri).build());
                    break;
                case C.TYPE_HLS:
                    mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(
                            new MediaItem.Builder().setTag(sourceString).setUri(uri).build());
                    break;
                case C.TYPE_SS:
                    mediaSource = new SsMediaSource.Factory(dataSourceFactory).createMediaSource(
                            new MediaItem.Builder().setTag(sourceString).setUri(uri).build());
                    break;
                default:
                    // Only progressive media is routed through the cache data source, and only
                    // while the cache hint is on; adaptive streams are never cached here.
                    if (getCacheAssetsHint()) {
                        mediaSource = new ProgressiveMediaSource.Factory(CacheManager.INSTANCE.getCacheDataSourceFactory(dataSourceFactory)).createMediaSource(
                                new MediaItem.Builder().setTag(sourceString).setUri(uri).build());
                        break;
                    } else {
                        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(
                                new MediaItem.Builder().setTag(sourceString).setUri(uri).build());
                        break;
                    }
            }
        }
        return mediaSource;
    }

    /**
     * The queue's iterator is weakly consistent, so removing entries while walking it does not
     * throw ConcurrentModificationException.
     */
    private void pruneListeners() {
        Iterator itr = listeners.iterator();
        while (itr.hasNext()) {
            WeakReference<AdPlayer.Listener> weakRef = (WeakReference<AdPlayer.Listener>) ((WeakReference) itr.next());
            if ((AdPlayer.Listener) weakRef.get() == null) {
                listeners.remove(weakRef);
            }
        }
    }

    /**
     * Builds a new player each call and registers this object as player, metadata, audio and
     * analytics listener; setDataSource(String) calls it again after releasing the old player.
     */
    @SuppressWarnings("ConstantConditions")
    private void initPlayer() {
        // The selector goes to the TrackSelectionListener, which is registered on the player just
        // below.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, new AdaptiveTrackSelection.Factory());
        trackSelectionListener = new TrackSelectionListener(trackSelector);
        exoPlayer = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context)).build();
        exoPlayer.addListener(this);
        exoPlayer.addListener(trackSelectionListener);
        exoPlayer.addMetadataOutput(this);
        exoPlayer.addAudioListener(this);
        exoPlayer.addAnalyticsListener(this);
        // Extra analytics listener that turns load failures while offline and audio underruns into
        // errorListener calls; errorReported is reset at every load start.
        exoPlayer.addAnalyticsListener(new AnalyticsListener() {
            boolean errorReported;

            @Override
            public void onLoadStarted(@NonNull EventTime eventTime, @NonNull LoadEventInfo loadEventInfo, @NonNull MediaLoadData mediaLoadData) {
                errorReported = false;
            }

            @Override
            public void onLoadError(@NonNull EventTime eventTime, @NonNull LoadEventInfo loadEventInfo, @NonNull MediaLoadData mediaLoadData, @NonNull IOException error, boolean ignored) {
                // Reported only when the device is offline, nothing is buffered and no error has
                // been reported since the last load start, so repeated offline retries of one load
                // give a single report.
                if (!NetworkUtils.isConnected() && eventTime.totalBufferedDurationMs == 0 && !errorReported) {
                    errorReported = true;
                    errorListener.onError(ExoMediaPlayer.this, -111, 1);
                }
            }

            @Override
            public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferMs, long elapsedMs) {
                // Reported on every underrun unless a load error was already reported since the
                // last load start; this path does not set the flag itself.
                if (!errorReported) {
                    errorListener.onError(ExoMediaPlayer.this, -112, 1);
                }
            }
        });
    }

    private DataSource createRawDataSource() {
        return new RawResourceDataSource(context);
    }

    /**
     * Static metadata output attached by prepare(); it logs stream titles and headers, and for a
     * WebRadios current media forwards the title just as onMetadata() does, so with both outputs
     * attached a title is pushed twice.
     */
    private static void logIcyMetadata(final Metadata metadata) {
        if (metadata != null) {
            Log.d("SamLogIcy", metadata.toString());
            int size = metadata.length();
            if (size > 0) {
                for (int i = 0; i < size; ++i) {
                    final Metadata.Entry metadataEntry = metadata.get(i);

                    if (metadataEntry instanceof IcyInfo) {
                        final IcyInfo icyInfo = (IcyInfo) metadataEntry;
                        Log.d("SamLogIcy", String.valueOf(icyInfo.title));

                        if (NRJPlayer.getInstance().getCurrentMedia() instanceof WebRadios) {
                            MetadatasWorker.updateMetaData(icyInfo.title);
                            BaseApplication.setCurrentSg(icyInfo.title);
                        }
                    } else if (metadataEntry instanceof IcyHeaders) {
                        final IcyHeaders icyHeaders = (IcyHeaders) metadataEntry;
                        Log.d("SamLogIcy", String.valueOf(icyHeaders.name));
                        Log.d("SamLogIcy", String.valueOf(icyHeaders.genre));
                    }
                }
            }
        }
    }


    /**
     * Marks the asset COMPLETED and, if onLoading was sent for it and onLoadingFinished not yet,
     * sends onLoadingFinished exactly once. Out-of-range indexes, including -1, are ignored. The
     * index is reported only in enqueue mode and is null in single-item load() mode.
     */
    private void onAssetCompleted(int index) {
        if (index >= 0 && index < assets.size()) {
            final Asset asset = (Asset) assets.get(index);
            asset.setAssetState(ExoMediaPlayer.AssetState.COMPLETED);
            if (asset.getLastLoadingCallbackSent() == ExoMediaPlayer.LoadingCallbackState.LOADING) {
                asset.setLastLoadingCallbackSent(ExoMediaPlayer.LoadingCallbackState.LOADING_FINISHED);
                final Integer urlIndex = this.getEnqueueEnabledHint() ? Integer.valueOf(index) : null;
                Iterator iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    AdPlayer.Listener listener = ((WeakReference<AdPlayer.Listener>) iterator.next()).get();
                    if (listener != null) {
                        listener.onLoadingFinished(urlIndex);
                    }
                }
            }
        }
    }

    /*
     * Wakelock
     */

    private PowerManager.WakeLock wakeLock = null;

    /**
     * Replaces the wake lock with a new one and carries over its held state: a held old lock is
     * released and the new one acquired. Not reference counted, so one release undoes any number
     * of acquires.
     */
    @SuppressLint({"InvalidWakeLockTag", "WakelockTimeout"})
    private void refreshWakeLock(final Context context) {
        // Release previous wakelock
        boolean isHeld = false;
        if (wakeLock != null) {
            isHeld = wakeLock.isHeld();
            if (isHeld) {
                wakeLock.release();
            }
            wakeLock = null;
        }

        final PowerManager powerManager =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // getSystemService may return null; the lock then stays null and setWakeLockHeld() does
        // nothing.
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ExoPlayer");
            wakeLock.setReferenceCounted(false);

            if (isHeld) {
                wakeLock.acquire();
            }
        }
    }

    /**
     * Changes the lock only when its held state differs from the request; start() passes true and
     * release() passes false.
     */
    @SuppressLint("WakelockTimeout")
    private void setWakeLockHeld(final boolean isHeld) {
        if (wakeLock != null) {
            if (isHeld && !wakeLock.isHeld()) {
                wakeLock.acquire();
            } else if (!isHeld && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /*
     * AdPlayer
     */

    public void addListener(@NonNull AdPlayer.Listener listener) {
        // Listeners are compared by identity; the loop returns after adding when the scan finds no
        // match, and ends without adding when the same instance is already registered.
        pruneListeners();
        Iterator iterator = listeners.iterator();
        WeakReference weakRef;
        do {
            if (!iterator.hasNext()) {
                listeners.add(new WeakReference(listener));
                return;
            }
            weakRef = (WeakReference)iterator.next();
        } while((AdPlayer.Listener)weakRef.get() != listener);

    }

    /**
     * Removes only this object's own registrations; the anonymous analytics listener and the
     * TrackSelectionListener stay attached.
     */
    public final void cleanup() {
        exoPlayer.removeAnalyticsListener(this);
        exoPlayer.removeAudioListener(this);
        this.exoPlayer.removeMetadataOutput(this);
        exoPlayer.removeListener(this);
    }

    public void clearVideoSurface(@NonNull Surface surface) {
        exoPlayer.clearVideoSurface(surface);
    }

    /**
     * Indexes outside the asset list are ignored. The cache key is read back from the media source
     * tag, which createMediaSource sets to the full source string. Raw resources are never
     * cached, so they are skipped.
     */
    public void dequeue(int index) {
        if (index >= 0 && index < assets.size()) {
            if (getCacheAssetsHint()) {
                String asString = playlist.getMediaSource(index).getTag().toString();
                if (!StringsKt.startsWith(asString, "rawresource://", true)) {
                    CacheManager.INSTANCE.removeAssetFromCache(asString);
                }
            }

            // Both lists shrink at the same index so asset i keeps matching playlist source i.
            assets.remove(index);
            playlist.removeMediaSource(index);
            // Removing at or before the current item shifts it down by one: with current 3,
            // dequeue(1) or dequeue(3) gives 2, and dequeue(0) with current 0 gives -1.
            int currentIndex = this.currentIndex;
            if (currentIndex >= index) {
                this.currentIndex = currentIndex - 1;
            }

        }
    }

    public void enqueue(@NonNull String url, int index) {
        // Cache registration comes before the index check below and does not depend on it, so it
        // runs even when the item is not added.
        if (getCacheAssetsHint() && !StringsKt.startsWith(url, "rawresource://", true)) {
            CacheManager.INSTANCE.addAssetToCache(url, this);
        }

        // index may equal the current size, which appends: with two assets, 0, 1 and 2 are
        // accepted.
        if (getEnqueueEnabledHint() && index >= 0 && index <= assets.size()) {
            assets.add(index, new Asset(url, AssetState.INITIALIZED));
            MediaSource mediaSource = createMediaSource(url);
            playlist.addMediaSource(index, mediaSource);

            // Inserting at or before the current item shifts it up so the same item stays current:
            // current 1 and insert at 1 gives 2.
            int currentIndex = this.currentIndex;
            if (currentIndex >= index) {
                this.currentIndex = currentIndex + 1;
            }

            // On the first item the playlist is handed to the player and prepared; later
            // insertions reach the playing ConcatenatingMediaSource without preparing again.
            // seekingToTrackEnd hides the first item's buffering callbacks.
            if (playlist.getSize() == 1) {
                this.currentIndex = 0;
                seekingToTrackEnd = true;
                exoPlayer.setMediaSource(playlist);
                exoPlayer.prepare();
            }

        }
    }

    public boolean getCacheAssetsHint() {
        return cacheAssets;
    }

    /**
     * Milliseconds cast to int, or 0 before a player exists.
     */
    public int getCurrentPosition() {
        return exoPlayer == null ? 0 : (int)exoPlayer.getCurrentPosition();
    }

    /**
     * Seconds with fraction: 1500 ms gives 1.5.
     */
    public double getCurrentTime() {
        return exoPlayer.getCurrentPosition() / 1000.0;
    }

    public Double getDuration() {
        return durationSeconds;
    }

    /**
     * Read live from the player; when the duration is unknown, as for a live stream, ExoPlayer
     * reports C.TIME_UNSET, which passes through as a large negative number.
     */
    public Double getDurationMs() {
        return (double)exoPlayer.getDuration();
    }

    public boolean getEnqueueEnabledHint() {
        return enqueueEnabled;
    }

    @NonNull
    public String getName() {
        return playerName;
    }

    public ExoPlayer getPlayer() {
        return exoPlayer;
    }

    @NonNull
    public List<PlayerCapabilities> getPlayerCapabilities() {
        return playerCapabilities;
    }

    /**
     * Built fresh on each call; MUTED only when the volume is exactly 0.
     */
    @NonNull
    public List<PlayerState> getPlayerState() {
        List<PlayerState> states = new ArrayList();
        if (videoState == AdVideoState.FULLSCREEN) {
            states.add(PlayerState.FULLSCREEN);
        }

        if (getVolume() == 0.0F) {
            states.add(PlayerState.MUTED);
        }

        return states;
    }

    public float getVolume() {
        return exoPlayer.getVolume();
    }

    public boolean isBufferingWhilePaused() {
        return bufferingWhilePaused;
    }

    /**
     * True while buffering or ready whatever playWhenReady is, so a ready but paused player also
     * counts as playing.
     */
    public boolean isPlaying() {
        return exoPlayer != null && (exoPlayer.getPlaybackState() == Player.STATE_BUFFERING || exoPlayer.getPlaybackState() == Player.STATE_READY);
    }

    /**
     * Acts only when enqueue is disabled, holding one item at a time. reset() forces playWhenReady
     * to false, so the earlier value is saved and restored; seekingToTrackEnd is cleared so this
     * item's buffering callbacks are sent, unlike the first enqueued item's.
     */
    public void load(@NonNull String url) {
        if (!getEnqueueEnabledHint()) {
            boolean playWhenReady = exoPlayer.getPlayWhenReady();
            this.reset();
            exoPlayer.setPlayWhenReady(playWhenReady);
            assets.add(new Asset(url, AssetState.INITIALIZED));
            MediaSource mediaSource = createMediaSource(url);
            playlist.addMediaSource(mediaSource);
            currentIndex = 0;
            seekingToTrackEnd = false;
            exoPlayer.setMediaSource(playlist);
            exoPlayer.prepare();
        }

    }

    /**
     * Cache download start and completion need no action; only a failure changes state.
     */
    @Override
    public void onDownloadCompleted(@NonNull String url) {
    }

    @Override
    public void onDownloadStarted(@NonNull String url) {
    }

    /**
     * Any failed cache download puts the whole player in FAILED and reports to every live
     * listener, falling back to "Download Failed for <url>" when the error has no localized
     * message.
     */
    public void onDownloadFailed(@NonNull String url, @NonNull Error error) {
        status = AdPlayer.Status.FAILED;
        Iterator iterator = listeners.iterator();

        while(iterator.hasNext()) {
            AdPlayer.Listener listener = ((WeakReference<AdPlayer.Listener>)iterator.next()).get();
            if (listener != null) {
                listener.onError((error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : ("Download Failed for " + url));
            }
        }

    }

    /**
     * Events whose window is outside assets are ignored; on the prepare() path assets is empty, so
     * all asset bookkeeping there does nothing.
     */
    public void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        int windowIndex = eventTime.windowIndex;
        if (windowIndex >= 0 && windowIndex < assets.size()) {
            ((Asset)assets.get(eventTime.windowIndex)).setAssetState(AssetState.CANCELED);
        }

    }

    /**
     * Shares completion bookkeeping with the playback start in onPlayerStateChanged().
     */
    public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        onAssetCompleted(eventTime.windowIndex);
    }

    /**
     * Only records the failure on the asset; listener and error reporting go through
     * onPlayerError() and the anonymous analytics listener.
     */
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        int windowIndex = eventTime.windowIndex;
        if (windowIndex >= 0 && windowIndex < assets.size()) {
            ((Asset)assets.get(eventTime.windowIndex)).setAssetState(AssetState.FAILED);
        }

    }

    /**
     * onLoading is sent only on an asset's first load start (state NONE); later loads of the same
     * asset, such as further chunks, only update its state.
     */
    public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        int windowIndex = eventTime.windowIndex;
        if (windowIndex >= 0 && windowIndex < assets.size()) {
            Asset asset = (Asset) assets.get(eventTime.windowIndex);
            asset.setAssetState(AssetState.LOADING);
            if (asset.getLastLoadingCallbackSent() == LoadingCallbackState.NONE) {
                asset.setLastLoadingCallbackSent(LoadingCallbackState.LOADING);
                Integer urlIndex = getEnqueueEnabledHint() ? eventTime.windowIndex : null;
                for (WeakReference<AdPlayer.Listener> weakRef : listeners) {
                    AdPlayer.Listener listener = weakRef.get();
                    if (listener != null) {
                        listener.onLoading(urlIndex);
                    }
                }
            }
        }
    }

    /**
     * Collects key/value items from stream info, ID3 text, picture and comment frames, then sends
     * the same list, even when empty, to every live listener. The "description" key is used by
     * both text and picture frames.
     */
    public void onMetadata(@NonNull Metadata metadata) {
        AdPlayer.MetadataItem item;
        final ArrayList<AdPlayer.MetadataItem> metadataItems = new ArrayList();

        for(int i = 0; i < metadata.length(); ++i) {
            final Metadata.Entry metadataEntry = metadata.get(i);
            if (metadataEntry instanceof IcyInfo) {
                final IcyInfo icyInfo = (IcyInfo)metadataEntry;
                final String title = icyInfo.title;
                final String url = icyInfo.url;
                if (title != null) {
                    metadataItems.add(new AdPlayer.MetadataItem("title", title));
                    if (NRJPlayer.getInstance().getCurrentMedia() instanceof WebRadios){
                        MetadatasWorker.updateMetaData(title);
                        BaseApplication.setCurrentSg(title);
                    }
                }

                if (url != null) {
                    metadataItems.add(new AdPlayer.MetadataItem("url", url));
                }
            }

            if (metadataEntry instanceof TextInformationFrame) {
                final TextInformationFrame textInformationFrame = (TextInformationFrame)metadataEntry;

                if (!textInformationFrame.value.isEmpty()) {
                    item = new AdPlayer.MetadataItem("value", textInformationFrame.value);
                    metadataItems.add(item);
                }

                // A text frame's description may be null; its value is only checked for being
                // empty.
                if (textInformationFrame.description != null && !textInformationFrame.description.isEmpty()) {
                    metadataItems.add(new AdPlayer.MetadataItem("description", textInformationFrame.description));
                }
            }

            if (metadataEntry instanceof ApicFrame) {
                final ApicFrame apicFrame = (ApicFrame)metadataEntry;

                if (apicFrame.description != null && !apicFrame.description.isEmpty()) {
                    metadataItems.add(new AdPlayer.MetadataItem("description", apicFrame.description));
                }

                if (!apicFrame.mimeType.isEmpty()) {
                    metadataItems.add(new AdPlayer.MetadataItem("mimeType", apicFrame.mimeType));
                }
            }

            if (metadataEntry instanceof CommentFrame) {
                final CommentFrame commentFrame = (CommentFrame)metadataEntry;

                if (!commentFrame.text.isEmpty()) {
                    metadataItems.add(new AdPlayer.MetadataItem("text", commentFrame.text));
                }
            }
        }

        for (WeakReference<AdPlayer.Listener> weakRef : listeners) {
            AdPlayer.Listener listener = weakRef.get();
            if (listener != null) {
                listener.onMetadata(metadataItems);
            }
        }
    }

    /**
     * Listeners always receive the message, but errorListener is called only while connected;
     * offline failures are left to the anonymous analytics listener.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        status = AdPlayer.Status.FAILED;
        final String unknownError = "Something went wrong with external exoplayer: " + error.getMessage();
        for (final WeakReference<AdPlayer.Listener> weakRef : listeners) {
            AdPlayer.Listener listener = weakRef.get();
            if (listener != null) {
                listener.onError(unknownError);
            }
        }
        if (NetworkUtils.isConnected()) {
            errorListener.onError(ExoMediaPlayer.this, -110, 1);
        }
    }

    /**
     * Turns ExoPlayer states into status changes and callbacks. On READY the order is duration,
     * prepared listener, buffering finished, then play, resume or pause.
     */
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch(playbackState) {
            case ExoPlayer.STATE_READY:
                // Captured once; later items update it in onPositionDiscontinuity().
                if (durationSeconds == null) {
                    durationSeconds = exoPlayer.getDuration() / 1000.0;
                }

                // Fires on every transition into READY, not only the first, for example after each
                // rebuffer.
                if (preparedListener != null) {
                    preparedListener.onPrepared(this);
                }

                // This is where seekingToTrackEnd ends: the buffering it covered finishes without
                // an onBufferingFinished callback.
                if (status == AdPlayer.Status.BUFFERING) {
                    status = AdPlayer.Status.BUFFERING_FINISHED;

                    if (seekingToTrackEnd) {
                        seekingToTrackEnd = false;
                    } else {
                        for (WeakReference<AdPlayer.Listener> weakRef : listeners) {
                            AdPlayer.Listener listener = weakRef.get();
                            if (listener != null) {
                                listener.onBufferingFinished();
                            }
                        }
                    }
                }

                // Coming from PAUSED sends onResume; from any other status this is treated as the
                // item starting, so onLoadingFinished and onPlay are sent. After a rebuffer
                // mid-playback the status is BUFFERING_FINISHED here, so onPlay fires again.
                if (playWhenReady) {
                    AdPlayer.Status previousStatus = status;
                    if (previousStatus != AdPlayer.Status.PLAYING) {
                        status = AdPlayer.Status.PLAYING;

                        if (previousStatus == AdPlayer.Status.PAUSED) {
                            for (WeakReference<AdPlayer.Listener> weakRef : listeners) {
                                AdPlayer.Listener listener = weakRef.get();
                                if (listener != null) {
                                    listener.onResume();
                                }
                            }
                        } else {
                            onAssetCompleted(currentIndex);

                            for (WeakReference<AdPlayer.Listener> weakRef : listeners) {
                                AdPlayer.Listener listener = weakRef.get();
                                if (listener != null) {
                                    listener.onPlay();
                                }
                            }
                        }
                    }
                } else if (status == AdPlayer.Status.PLAYING) {
                    // A pause is reported only from PLAYING; READY without playWhenReady changes
                    // nothing from other statuses.
                    status = AdPlayer.Status.PAUSED;

                    for (WeakReference<AdPlayer.Listener> weakRef : listeners) {
                        AdPlayer.Listener listener = weakRef.get();
                        if (listener != null) {
                            listener.onPause();
                        }
                    }
                }
                break;
            case ExoPlayer.STATE_BUFFERING:
                // Ignored while currentIndex is -1, which includes the whole prepare() path, since
                // that path never sets it.
                if (currentIndex >= 0) {
                    status = AdPlayer.Status.BUFFERING;

                    if (!seekingToTrackEnd) {
                        for (WeakReference<AdPlayer.Listener> weakRef : listeners) {
                            AdPlayer.Listener listener = weakRef.get();
                            if (listener != null) {
                                listener.onBuffering();
                            }
                        }
                    }
                }
                break;
            // When playWhenReady is still true it is cleared first, and that change produces a
            // second ENDED callback with playWhenReady false. The second call runs the completion
            // listener and onEnded once, guarded by FINISHED.
            case ExoPlayer.STATE_ENDED:
                if (!playWhenReady && status != AdPlayer.Status.FINISHED) {
                    if (completionListener != null) {
                        completionListener.onCompletion(this);
                    }
                }

                if (playWhenReady) {
                    exoPlayer.setPlayWhenReady(false);
                } else if (status != AdPlayer.Status.FINISHED) {
                    status = AdPlayer.Status.FINISHED;

                    for (WeakReference<AdPlayer.Listener> weakRef : listeners) {
                        AdPlayer.Listener listener = weakRef.get();
                        if (listener != null) {
                            listener.onEnded();
                        }
                    }
                }
                break;
            case ExoPlayer.STATE_IDLE:
                // IDLE, as after reset() or a playback error, returns status to INITIALIZED.
                status = AdPlayer.Status.INITIALIZED;
                break;
        }
    }

    /**
     * An automatic transition advances currentIndex and then reports the new index. Every seek
     * discontinuity, including one from seekTo(int), reports the old index through
     * onSeekToTrackEnd and then advances by one: from 1, listeners get 1 and currentIndex becomes
     * 2.
     */
    public void onPositionDiscontinuity(int reason) {
        boolean listenerNotified = false;
        switch(reason) {
            case Player.DISCONTINUITY_REASON_AUTO_TRANSITION:
                ++currentIndex;
                durationSeconds = exoPlayer.getDuration() / 1000.0;
                Iterator trackIterator = listeners.iterator();

                while(trackIterator.hasNext()) {
                    AdPlayer.Listener listener = ((WeakReference<AdPlayer.Listener>)trackIterator.next()).get();
                    if (listener != null) {
                        listener.onTrackChanged(currentIndex);
                    }
                    listenerNotified = true;
                }
                break;
            case Player.DISCONTINUITY_REASON_SEEK:
                Iterator seekIterator = listeners.iterator();

                while(seekIterator.hasNext()) {
                    AdPlayer.Listener listener = ((WeakReference<AdPlayer.Listener>) seekIterator.next()).get();
                    if (listener != null) {
                        listener.onSeekToTrackEnd(currentIndex);
                    }
                    listenerNotified = true;
                }
                ++currentIndex;
                durationSeconds = exoPlayer.getDuration() / 1000.0;
                break;
        }

        // Called after the AdPlayer listeners, and only for seek discontinuities.
        if (reason == Player.DISCONTINUITY_REASON_SEEK && seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete(this);
        }

        // listenerNotified is set only inside the listener loops, so the previous item's download is
        // cancelled only when at least one listener is registered. For example, moving to index 3
        // cancels the download tagged on playlist entry 2.
        if (getCacheAssetsHint() && listenerNotified) {
            int previousIndex = currentIndex - 1;
            if (previousIndex >= 0 && previousIndex < playlist.getSize()) {
                CacheManager.INSTANCE.cancelDownload(playlist.getMediaSource(previousIndex).getTag().toString());
            }
        }

    }

    /**
     * getPlayerState() derives MUTED from the same player volume.
     */
    public void onVolumeChanged(float volume) {
        Iterator iterator = listeners.iterator();

        while(iterator.hasNext()) {
            AdPlayer.Listener listener = ((WeakReference<AdPlayer.Listener>)iterator.next()).get();
            if (listener != null) {
                listener.onVolumeChanged(volume);
            }
        }

    }

    /**
     * Only clears playWhenReady; status PAUSED and onPause come from the READY state change that
     * follows. The wake lock stays held.
     */
    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    /**
     * Cancels every pending cache download before playing; unlike start() it does not acquire the
     * wake lock.
     */
    @SuppressWarnings("deprecation")
    public void play() {
        if (getCacheAssetsHint()) {
            CacheManager.INSTANCE.cancelAllDownloads();
        }
        exoPlayer.setPlayWhenReady(true);
    }
    /**
     * Separate single-stream path: one progressive source from `source` built through
     * DefaultDataSourceFactory, bypassing playlist, assets and caching.
     */
    public void prepare() throws IllegalStateException {

        final DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, UserAgentUtils.getUserAgent());
        final DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        final MediaSource streamSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(source)));

        exoPlayer.addMetadataOutput(ExoMediaPlayer::logIcyMetadata);
        exoPlayer.addListener(trackSelectionListener);
        exoPlayer.setMediaSource(streamSource);
        exoPlayer.prepare();
    }


    /**
     * The wake lock is released first; listener registrations are removed after the player itself
     * is released.
     */
    public void release() {
        setWakeLockHeld(false);
        if (exoPlayer != null) {
            exoPlayer.release();
            cleanup();
        }
    }

    /**
     * Compares by identity and removes only the first match; does nothing when the listener is not
     * registered.
     */
    @Override
    public void removeListener(@NonNull AdPlayer.Listener listener) {
        pruneListeners();
        Iterator iterator = listeners.iterator();

        WeakReference weakRef;
        do {
            if (!iterator.hasNext()) {
                return;
            }

            weakRef = (WeakReference)iterator.next();
        } while((AdPlayer.Listener) weakRef.get() != listener);

        listeners.remove(weakRef);

    }

    /**
     * stop(true) clears the player's media; the local playlist, assets, index and duration are
     * then cleared to match. Listeners and cached files are left untouched.
     */
    public void reset() {
        exoPlayer.stop(true);
        exoPlayer.setPlayWhenReady(false);

        status = AdPlayer.Status.INITIALIZED;
        durationSeconds = null;
        playlist.clear();
        assets.clear();
        currentIndex = -1;
        seekingToTrackEnd = false;
    }

    /**
     * Position in milliseconds within the current item; always resumes playback, even from a
     * pause.
     */
    public void seekTo(int position) {
        exoPlayer.seekTo(position);
        exoPlayer.setPlayWhenReady(true);
    }

    /**
     * Seeks to the start of the next playlist item, with seekingToTrackEnd hiding the resulting
     * rebuffer. Past the last item ExoPlayer throws IllegalSeekPositionException, which is treated
     * as the end: with three items and current 2, nextIndex 3 throws, status becomes FINISHED and
     * listeners get onSeekToTrackEnd(2) once.
     */
    public void seekToTrackEnd() {
        try {
            seekingToTrackEnd = true;
            int nextIndex = currentIndex + 1;
            exoPlayer.seekTo(nextIndex, 0);
        } catch (Exception exception) {
            seekingToTrackEnd = false;
            if (status != AdPlayer.Status.FINISHED) {
                status = AdPlayer.Status.FINISHED;
                for (WeakReference<AdPlayer.Listener> weakRef: listeners) {
                    AdPlayer.Listener listener = weakRef.get();
                    if (listener != null) {
                        listener.onSeekToTrackEnd(currentIndex);
                    }
                }
            }
        }

    }

    public void setCacheAssetsHint(boolean enabled) {
        cacheAssets = enabled;
    }

    /**
     * Clears state on the old player, releases it and builds a new one; the new source only plays
     * after prepare(). The wake lock is not touched.
     */
    public void setDataSource(String source) {
        this.reset();
        this.source = source;
        exoPlayer.release();

        this.initPlayer();
    }

    public void setDataSource(FileDescriptor fileDescriptor, long offset, long length) throws IOException {
    }

    public void setEnqueueEnabledHint(boolean enabled) {
        enqueueEnabled = enabled;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    /**
     * Only affects getPlayerState().
     */
    public void setVideoState(@Nullable AdVideoState audioVideoState) {
        videoState = audioVideoState;
    }

    public void setVideoSurface(@NonNull Surface surface) {
        exoPlayer.setVideoSurface(surface);
    }

    public void setVolume(float volume) {
        exoPlayer.setVolume(volume);
    }

    /**
     * Acquires the wake lock before playing; unlike play() it leaves cache downloads running.
     */
    public void start() {
        setWakeLockHeld(true);
        exoPlayer.setPlayWhenReady(true);
    }

    @NonNull
    public AdPlayer.Status status() {
        return status;
    }


    @NonNull
    public String getVersion() {
        return null;
    }

    /**
     * Moves only forward, NONE to LOADING to LOADING_FINISHED, so each asset sends onLoading and
     * onLoadingFinished at most once.
     */
    private enum LoadingCallbackState {
        NONE,
        LOADING,
        LOADING_FINISHED;
    }

    /**
     * Latest load outcome per asset, written by the load event handlers and onAssetCompleted().
     */
    private enum AssetState {
        INITIALIZED,
        LOADING,
        COMPLETED,
        FAILED,
        CANCELED;
    }

    /**
     * Per-entry record kept at the same index as its media source in the playlist.
     */
    public static final class Asset {
        private AssetState assetState;
        private LoadingCallbackState lastLoadingCallbackSent;

        @NotNull
        private String urlString;

        public Asset(@NotNull String urlString, @NotNull AssetState assetState) {
            this.urlString = urlString;
            this.assetState = assetState;
            // Starting at NONE lets the asset's first load start send onLoading.
            this.lastLoadingCallbackSent = LoadingCallbackState.NONE;
        }

        public AssetState getAssetState() {
            return this.assetState;
        }

        public LoadingCallbackState getLastLoadingCallbackSent() {
            return this.lastLoadingCallbackSent;
        }

        public String getUrlString() {
            return this.urlString;
        }

        public void setAssetState(AssetState assetState) {
            this.assetState = assetState;
        }

        public void setLastLoadingCallbackSent(@NotNull LoadingCallbackState loadingCallbackState) {
            this.lastLoadingCallbackSent = loadingCallbackState;
        }

        public void setUrlString(@NotNull String string) {
            this.urlString = string;
        }
    }
}
