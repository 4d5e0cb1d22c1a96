/*
 * Shows the currently playing media in a compact bar with artwork, title, subtitle, progress, an
 * HD toggle, a cast button and previous/play/next controls. All state is read from the NRJPlayer
 * singleton and redrawn on several triggers: lifecycle events it observes, event-bus messages
 * (color, playlist and media changes), progress callbacks and player connection callbacks.
 * ON_CREATE registers the connection listener, and ON_DESTROY removes it. ON_RESUME registers the
 * bus and progress listener and redraws everything, and ON_PAUSE undoes those registrations.
 * Mixtapes get per-song artwork derived from the playback position, while web radios and podcast
 * episodes get their text from the radio metadata playlist or the episode.
 */
package fr.synonia.nrj.ui.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.mediarouter.app.MediaRouteButton
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.squareup.otto.Subscribe
import com.squareup.picasso.Callback
import fr.synonia.nrj.BaseApplication
import fr.synonia.nrj.R
import fr.synonia.nrj.analytics.Tag
import fr.synonia.nrj.cast.Chromecast
import fr.synonia.nrj.models.Mixtape
import fr.synonia.nrj.models.MixtapeSong
import fr.synonia.nrj.models.PodcastEpisode
import fr.synonia.nrj.models.WebRadios
import fr.synonia.nrj.models.events.MainColorChangeEvent
import fr.synonia.nrj.models.events.MediaChangeEvent
import fr.synonia.nrj.models.events.PlaylistChangedEvent
import fr.synonia.nrj.player.NRJPlayer
import fr.synonia.nrj.services.player.MetadatasWorker
import fr.synonia.nrj.ui.controllers.PlayPauseButtonController
import fr.synonia.nrj.utils.PicassoUtils
import fr.synonia.nrj.utils.SharedUtils
import java.io.File
import kotlin.jvm.JvmOverloads

/**
 * Use this class to show current playing media. The useful content is defined in XML file
 */
class MiniPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle), LifecycleObserver, NRJPlayer.OnProgressListener,
    NRJPlayer.PlayerConnectionListener {

    /**
     * FULL_CONTROL applies the view_miniplayer_fullcontrol constraints and keeps the progress bar
     * hidden. NORMAL applies view_miniplayer, lets refreshCurrentMedia show the progress bar, and
     * lets showPlayerControls/showErrorState swap artwork and text for error widgets.
     */
    enum class Mode { FULL_CONTROL, NORMAL }

    /**
     * Drawable shown by Picasso while jacket art loads. It is assigned in init from the first
     * attribute of the MiniPlayerView styleable, defaulting to placeholder_miniplayer_radio_cover.
     */
    private lateinit var placeholder: Drawable
    /**
     * Set in init to the HD frame layout so code outside the view can reach it.
     */
    lateinit var hdLayout: View
    private val playPauseController: PlayPauseButtonController
    /**
     * Last mixtape song whose cover and text were drawn. updateProgress compares against it so
     * artwork reloads only on a song change, and refreshCurrentMedia and onResume clear it to
     * force a reload.
     */
    private var currentSong: MixtapeSong? = null
    var listener: Listener? = null
    /**
     * These getters call findViewById on every access instead of caching, so each use looks the
     * view up again in the hierarchy inflated in init.
     */
    private val miniPlayerProgressBar: ProgressBar get() = findViewById(R.id.miniPlayerProgressBar)
    private val miniPlayerJacketImageView: ImageView get() = findViewById(R.id.miniPlayerJacketImageView)
    private val miniPlayerTitleTextView: TextView get() = findViewById(R.id.miniPlayerTitleTextView)
    private val miniPlayerSubTitleTextView: TextView get() = findViewById(R.id.miniPlayerSubTitleTextView)
    private val chromecastMediaRouteButton: MediaRouteButton get() = findViewById(R.id.chromecastMediaRouteButton)
    private val miniPlayerHDFramelayout: View get() = findViewById(R.id.miniPlayerHDFramelayout)
    private val miniPlayerHDCheckbox: CheckBox get() = findViewById(R.id.miniPlayerHDCheckbox)
    private val miniPlayerErrorImageView: View get() = findViewById(R.id.miniPlayerErrorImageView)
    private val miniPlayerErrorTextView: View get() = findViewById(R.id.miniPlayerErrorTextView)
    private val miniPlayerSubErrorTextView: View get() = findViewById(R.id.miniPlayerSubErrorTextView)
    private val errorLoaderLayout: View get() = findViewById(R.id.errorLoaderLayout)
    private val playButton: View get() = findViewById(R.id.playButton)
    private val previous: View get() = findViewById(R.id.previous)
    private val next: View get() = findViewById(R.id.next)

    /**
     * The setter runs on every assignment, even of the same value, and reapplies constraints. The
     * initial value does not go through the setter, so the inflated layout is left as is until
     * mode is first set.
     */
    var mode: Mode = Mode.FULL_CONTROL
        set(value) {
            field = value
            applyMode()
        }

    /**
     * Called by the player while this view is registered, which happens between onResume and
     * onPause.
     */
    override fun onProgressChanged(currentPosition: Int) {
        updateProgress(currentPosition)
    }

    /**
     * Sets the bar maximum to the player duration and the progress to the position. For a mixtape
     * it integer-divides the position by 1000 to look up the song, so 125400 becomes 125. A
     * different song triggers a cover load from a local file path, and its title and artist are
     * set at once, whatever the image outcome.
     */
    private fun updateProgress(currentPosition: Int) {
        val media = NRJPlayer.getInstance().currentMedia
        val duration = NRJPlayer.getInstance().duration
        miniPlayerProgressBar.max = duration
        miniPlayerProgressBar.progress = currentPosition
        if (media is Mixtape) {
            val currentSong = media.getCurrentSong(currentPosition / 1000)
            // A null song keeps whatever was shown before. An equal song means the cover is
            // already loaded, so nothing is redone on each tick.
            if (currentSong != null && this.currentSong != currentSong) {
                //load new song
                PicassoUtils.with(context.applicationContext).load(
                    Uri.fromFile(File(currentSong.cover))
                ).into(miniPlayerJacketImageView, object :
                    Callback {
                    override fun onSuccess() {
                    }

                    // If the song's cover file cannot be loaded, this falls back to the mixtape's
                    // own picture, using the placeholder drawable.
                    override fun onError(e: Exception?) {
                        PicassoUtils.with(context.applicationContext).load(media.getPicture()).fit()
                            .centerInside()
                            .noFade().placeholder(placeholder).into(
                                miniPlayerJacketImageView
                            )
                    }
                })
                miniPlayerTitleTextView.setText(currentSong.title)
                miniPlayerSubTitleTextView.setText(currentSong.artist)
                // Remembering the song makes later ticks within the same song skip the reload.
                this.currentSong = currentSong
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        // An IllegalStateException from the bus is swallowed, so a failed registration does not
        // stop the rest of the refresh.
        try {
            BaseApplication.getEventBus()!!.register(this)
        } catch (ignored: IllegalStateException) {

        }
        // Device discovery runs only while resumed; onPause stops it.
        Chromecast.getInstance().startDiscoveringDevices()
        Chromecast.getInstance().addMediaRouteButton(context, findViewById(R.id.chromecastMediaRouteButton))
        NRJPlayer.getInstance().addOnProgressListener(this)
        val player = NRJPlayer.getInstance()
        val media = player.currentMedia
        // This resets the artwork, progress bar and controller media first; the branches below
        // then add type-specific text.
        refreshCurrentMedia()
        if (media is WebRadios) {
            // Radio info is drawn only when the player already holds metadata. It is looked up by
            // radio id and the player's current slot.
            if (NRJPlayer.getInstance().currentMetaData != null) {
                val playlist =
                    MetadatasWorker.getPlaylistForRadioId(media.radioId, player.currentSlot)
                playlist?.currentMetadata?.let {
                    showMediaInfo(
                        BaseApplication.getSongPicsUrl(it.coverImage),
                        R.drawable.placeholder_radio,
                        it.title, it.artistName
                    )
                }
            }
        } else if (media is PodcastEpisode) {
            // A null episode title becomes a single space, so the title view is never given null.
            showMediaInfo(
                media.getThumbnail(), R.drawable.placeholder_miniplayer_podcast_cover,
                media.getTitle() ?: " ", media.getPodcast().getTitle()
            )
        } else if (media is Mixtape) {
            // Clearing the song forces updateProgress to reload the cover for the current
            // position; the cast button is hidden for mixtapes.
            currentSong = null
            chromecastMediaRouteButton.setVisibility(INVISIBLE)
            updateProgress(player.currentPosition)
        }
        updateColor(BaseApplication.getCurrentColor())
        playPauseController.setMedia(media)
        playPauseController.refreshView()
        updateHdControls()
        // This asks the player for its connection state with this view as the
        // PlayerConnectionListener.
        NRJPlayer.getInstance().refreshConnectionState(this)
    }

    /**
     * Undoes onResume's discovery, progress and bus registration. The connection listener stays
     * until onDestroy.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        Chromecast.getInstance().stopDiscoveringDevices()
        NRJPlayer.getInstance().removeProgressListener(this)
        try {
            BaseApplication.getEventBus()!!.unregister(this)
        } catch (ignored: IllegalStateException) {

        }
    }

    /**
     * Registers the connection listener for the view's whole lifetime. Unlike onResume, it shows
     * the radio playlist without first checking the player's current metadata.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        val player = NRJPlayer.getInstance()
        val media = player.currentMedia
        NRJPlayer.getInstance().addOnPlayerConnectionListener(this)
        if (media is WebRadios) {

            //playlist radio
            val playlist =
                MetadatasWorker.getPlaylistForRadioId(media.radioId, player.currentSlot)
            playlist?.currentMetadata?.let {
                showMediaInfo(
                    BaseApplication.getSongPicsUrl(it.coverImage),
                    R.drawable.placeholder_radio, it.title,
                    it.artistName
                )
            }
        } else if (media is PodcastEpisode) {
            showMediaInfo(
                media.getThumbnail(), R.drawable.placeholder_miniplayer_podcast_cover,
                media.getTitle() ?: " ", media.getPodcast().getTitle()
            )
        }
        updateHdControls()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        NRJPlayer.getInstance().removeOnPlayerConnectionListener(this)
        // The play/pause controller is released only here, once the lifecycle ends.
        playPauseController.destroy()
    }

    @SuppressLint("NewApi")
    @Subscribe
    fun onMainColorChangeEvent(event: MainColorChangeEvent) {
        updateColor(BaseApplication.getCurrentColor())
    }

    // The playlists are fetched off the main thread: the view is updated on it.
    @Subscribe
    fun onPlaylistChangedEvent(event: PlaylistChangedEvent) {
        post { showPlaylist() }
    }

    /**
     * Re-reads the current media on the UI thread. A radio needs a playlist with at least one
     * metadata entry, and currentMetadata is then assumed non-null. A podcast episode is simply
     * redrawn. Mixtapes are left to updateProgress.
     */
    private fun showPlaylist() {
        if (NRJPlayer.getInstance().currentMedia is WebRadios) {
            val media = NRJPlayer.getInstance().currentMedia as WebRadios
            val playlist =
                MetadatasWorker.getPlaylistForRadioId(media.radioId, NRJPlayer.getInstance().currentSlot)
            if (playlist != null && playlist.metadatas.size > 0) {
                showMediaInfo(
                    BaseApplication.getSongPicsUrl(playlist.currentMetadata!!.coverImage),
                    R.drawable.placeholder_radio, playlist.currentMetadata!!.title,
                    playlist.currentMetadata!!.artistName
                )
            }
        } else if (NRJPlayer.getInstance().currentMedia is PodcastEpisode) {
            val episode = NRJPlayer.getInstance().currentMedia as PodcastEpisode
            showMediaInfo(
                episode.getThumbnail(), R.drawable.placeholder_miniplayer_podcast_cover,
                episode.getTitle() ?: " ", episode.getPodcast().getTitle()
            )
        }
    }

    @Subscribe
    fun onMediaChangedEvent(event: MediaChangeEvent) {
        // Resets visuals for the new media before the HD state is recomputed for it.
        refreshCurrentMedia()
        updateHdControls()
    }

    /**
     * Two independent parts. Visibility depends on the app infos: missing infos count as HD
     * available. Enabled and checked state depends on the current media. Example: a web radio with
     * HD and quality HIGH gives an enabled, checked box. Any other media gives a disabled,
     * unchecked box.
     */
    private fun updateHdControls() {
        if (BaseApplication.getInfos() == null || BaseApplication.getInfos()!!.hasHd) {
            if (miniPlayerHDFramelayout != null) {
                miniPlayerHDFramelayout.setVisibility(VISIBLE)
            }
            if (miniPlayerHDCheckbox != null) {
                miniPlayerHDCheckbox.setVisibility(VISIBLE)
            }
        } else {
            // Only reached when the infos say HD is not offered.
            SharedUtils.getInstance(context).checkHDTip()
            if (miniPlayerHDFramelayout != null) {
                miniPlayerHDFramelayout.setVisibility(INVISIBLE)
            }
            if (miniPlayerHDCheckbox != null) {
                miniPlayerHDCheckbox.setVisibility(INVISIBLE)
            }
        }
        val media = NRJPlayer.getInstance().currentMedia
        if (media is WebRadios && media.hasHD()) {
            miniPlayerHDFramelayout.setEnabled(true)
            miniPlayerHDCheckbox.setEnabled(true)
            val listeningQuality: Int = SharedUtils.getInstance(context).listeningQuality
            // A quality value other than NORMAL or HIGH leaves the checkbox as it was.
            if (listeningQuality == SharedUtils.NORMAL) {
                miniPlayerHDCheckbox.setChecked(false)
            } else if (listeningQuality == SharedUtils.HIGH) {
                miniPlayerHDCheckbox.setChecked(true)
            }
        } else {
            miniPlayerHDFramelayout.setEnabled(false)
            miniPlayerHDCheckbox.setChecked(false)
            miniPlayerHDCheckbox.setEnabled(false)
        }
    }

    /**
     * In NORMAL mode this swaps the error widgets back for artwork and text. In both modes it
     * hides the error loader, shows play and enables previous and next.
     */
    private fun showPlayerControls() {
        if (mode === Mode.NORMAL) {
            miniPlayerJacketImageView?.visibility = VISIBLE
            miniPlayerTitleTextView?.visibility = VISIBLE
            miniPlayerSubTitleTextView?.visibility = VISIBLE
            miniPlayerErrorImageView?.visibility = GONE
            miniPlayerErrorTextView?.visibility = GONE
            miniPlayerSubErrorTextView?.visibility = GONE
        }
        errorLoaderLayout?.visibility = GONE
        playButton?.visibility = VISIBLE
        previous?.isEnabled = true
        next?.isEnabled = true
    }

    /**
     * Mirror of showPlayerControls. Play is removed and previous and next are disabled, so no
     * navigation happens while the connection is lost.
     */
    private fun showErrorState() {
        if (mode === Mode.NORMAL) {
            miniPlayerJacketImageView?.visibility = GONE
            miniPlayerTitleTextView?.visibility = GONE
            miniPlayerSubTitleTextView?.visibility = GONE
            miniPlayerErrorImageView?.visibility = VISIBLE
            miniPlayerErrorTextView?.visibility = VISIBLE
            miniPlayerSubErrorTextView?.visibility = VISIBLE
        }
        errorLoaderLayout?.visibility = VISIBLE
        playButton?.visibility = GONE
        previous?.isEnabled = false
        next?.isEnabled = false
    }

    /**
     * Resets the song, shows placeholder_radio as the jacket, hands the media to the play/pause
     * controller and hides the progress bar. Radio and podcast text is not touched here.
     */
    private fun refreshCurrentMedia() {
        currentSong = null
        val media = NRJPlayer.getInstance().currentMedia
        miniPlayerJacketImageView.setImageResource(R.drawable.placeholder_radio)
        playPauseController.setMedia(media)
        miniPlayerProgressBar.visibility = INVISIBLE
        if (media is Mixtape || media is PodcastEpisode) {
            // The progress bar appears only in NORMAL mode, and only for mixtapes and podcast
            // episodes.
            if (mode !== Mode.FULL_CONTROL) {
                miniPlayerProgressBar.visibility = VISIBLE
            }
            if (media is Mixtape) {
                if (chromecastMediaRouteButton != null) {
                    chromecastMediaRouteButton.setVisibility(INVISIBLE)
                }
                PicassoUtils.with(context.applicationContext).load(
                    (media as Mixtape).getPicture()
                ).fit().centerInside()
                    .placeholder(placeholder).into(
                        miniPlayerJacketImageView
                    )
                miniPlayerTitleTextView.setText((media as Mixtape).getTitle())
                // Mixtapes have no subtitle at the media level; updateProgress fills it with the
                // artist once a song is found.
                miniPlayerSubTitleTextView.setText("")
            }
        }
    }

    fun updateColor(@ColorInt color: Int) {
        // The AutoTransition on this layout animates the background change instead of switching at
        // once.
        TransitionManager.beginDelayedTransition(this, AutoTransition())
        setBackgroundColor(color)
    }

    /**
     * The placeholder resource is set first, so old artwork is not shown while loading. A null or
     * empty URL keeps the placeholder. The cast button is shown, then hidden again if the current
     * media is a mixtape.
     */
    private fun showMediaInfo(
        imageUrl: String?,
        @DrawableRes placeholder: Int,
        title: String,
        subtitle: String
    ) {
        // put a default placeholder and load image
        setPlaceholder(placeholder)
        if (imageUrl != null && imageUrl.length > 0) {
            load(imageUrl)
        }
        miniPlayerTitleTextView.setText(title)
        miniPlayerSubTitleTextView.setText(subtitle)
        if (chromecastMediaRouteButton != null) {
            chromecastMediaRouteButton.setVisibility(VISIBLE)
        }
        updateHdControls()
        if (NRJPlayer.getInstance().currentMedia is Mixtape) {
            if (chromecastMediaRouteButton != null) {
                chromecastMediaRouteButton.setVisibility(INVISIBLE)
            }
        }
    }

    /**
     * Fits and centers the image inside the jacket view, showing the placeholder field drawable
     * until Picasso finishes.
     */
    fun load(url: String) {
        PicassoUtils.with(context.applicationContext).load(url).fit().centerInside()
            .placeholder(placeholder).into(
                miniPlayerJacketImageView
            )
    }

    fun setPlaceholder(@DrawableRes id: Int) {
        miniPlayerJacketImageView.setImageResource(id)
    }

    /**
     * Receives previous, next and HD clicks. Play/pause is handled by PlayPauseButtonController
     * instead.
     */
    interface Listener {
        fun onPrevious()
        fun onNext()
        fun onHd()
    }

    override fun onConnected() {
        showPlayerControls()
    }

    /**
     * A connection error restores normal controls; only a lost connection switches to the error
     * state.
     */
    override fun onConnectionError(connectionState: Int) {
        showPlayerControls()
    }

    override fun onConnectionLost() {
        showErrorState()
    }

    /**
     * Clones constraints from the layout matching the mode and applies them under a 100 ms
     * transition. The connection state is then refreshed because the error and controls layouts
     * depend on mode.
     */
    private fun applyMode() {
        when (mode) {
            Mode.NORMAL -> {
                val constraints = ConstraintSet()
                constraints.clone(context, R.layout.view_miniplayer)
                val transition = AutoTransition()
                transition.duration = 100
                TransitionManager.beginDelayedTransition(this, transition)
                constraints.applyTo(this)

            }
            Mode.FULL_CONTROL -> {
                val constraints = ConstraintSet()
                constraints.clone(context, R.layout.view_miniplayer_fullcontrol)
                val transition = AutoTransition()
                transition.duration = 100
                TransitionManager.beginDelayedTransition(this, transition)
                constraints.applyTo(this)
            }
        }
        NRJPlayer.getInstance().refreshConnectionState(this)
    }

    init {
        // Enabled before inflation so vector drawables referenced from the layout can be resolved.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        LayoutInflater.from(context).inflate(R.layout.inc_miniplayer_fullcontrol, this, true)
        hdLayout = miniPlayerHDFramelayout
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MiniPlayerView, 0, 0)
            placeholder = resources.getDrawable(typedArray.getResourceId(0, R.drawable.placeholder_miniplayer_radio_cover))
            typedArray.recycle()
        }
        playPauseController = PlayPauseButtonController(context, this, null)

        // Notifies the listener, then toggles quality: NORMAL becomes HIGH with custom form value
        // "2", and any other value becomes NORMAL with "1". It then refreshes the HD controls and
        // calls play(false) on the player after the change.
        findViewById<View>(R.id.miniPlayerHDFramelayout).setOnClickListener { v: View? ->
            if (listener != null) {
                listener!!.onHd()
            }
            val utils = SharedUtils.getInstance(context)
            if (utils.listeningQuality == SharedUtils.NORMAL) {
                Tag.create()
                    .setLevel2(R.integer.NRJLevelHome)
                    .setCustomForm(1, "2")
                    .setPage(R.string.NRJPagePlayer)
                    .send()
                utils.listeningQuality = SharedUtils.HIGH
            } else {
                Tag.create()
                    .setLevel2(R.integer.NRJLevelHome)
                    .setCustomForm(1, "1")
                    .setPage(R.string.NRJPagePlayer)
                    .send()
                utils.listeningQuality = SharedUtils.NORMAL
            }
            updateHdControls()
            NRJPlayer.getInstance().play(false)
        }
        // Previous and next only forward to the listener and do nothing when none is set.
        findViewById<View>(R.id.next).setOnClickListener { v: View? -> if (listener != null) listener!!.onNext() }
        findViewById<View>(R.id.previous).setOnClickListener { v: View? -> if (listener != null) listener!!.onPrevious() }
    }
}
