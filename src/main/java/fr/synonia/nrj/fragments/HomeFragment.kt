/*
 * Drives the home player screen: it mirrors the state of the NRJPlayer singleton (current media,
 * playing state, progress and connection) into the views, and fills two lists: the upcoming tracks
 * of the current radio and a horizontal row of cards built from the AppInfos web service. Player
 * callbacks and bus events all lead into update methods such as updatePlayerControls,
 * updateCoverArt, updateListening and updateHdControls, which read the current media again instead
 * of taking it as an argument. onViewCreated wires the listeners, consumes one-shot shortcut and
 * deeplink arguments, then starts the live-video and AppInfos requests. Their answers add a live
 * card, open deferred shortcuts and may reveal a marketing WebView banner. A Waze navigation bar
 * and its bus events are handled here too, and small function objects re-run an action once a
 * login flow ends.
 */
package fr.synonia.nrj.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.util.Pair
import androidx.core.widget.NestedScrollView
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ad.core.companion.AdCompanionView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.otto.Subscribe
import com.squareup.picasso.Callback
import com.waze.sdk.WazeNavigationBar
import fr.synonia.auth.api.NRJAuth
import fr.synonia.nrj.BaseApplication
import fr.synonia.nrj.R
import fr.synonia.nrj.abstracts.AbstractFragment
import fr.synonia.nrj.activities.CardActivity
import fr.synonia.nrj.activities.MainActivity
import fr.synonia.nrj.activities.NRJVideoActivity
import fr.synonia.nrj.activities.PodcastEpisodesListActivity
import fr.synonia.nrj.activities.ReactActivity
import fr.synonia.nrj.activities.WallGenreActivity
import fr.synonia.nrj.adapters.AllAboutNrjAdapter
import fr.synonia.nrj.adapters.ListeningAdapter
import fr.synonia.nrj.analytics.ADBMobileService
import fr.synonia.nrj.analytics.Tag
import fr.synonia.nrj.cast.Chromecast
import fr.synonia.nrj.models.AppInfos
import fr.synonia.nrj.models.Card
import fr.synonia.nrj.models.LiveVideos
import fr.synonia.nrj.models.MediaItem
import fr.synonia.nrj.models.Mixtape
import fr.synonia.nrj.models.MixtapeSong
import fr.synonia.nrj.models.Playlist
import fr.synonia.nrj.models.Podcast
import fr.synonia.nrj.models.PodcastEpisode
import fr.synonia.nrj.models.Video
import fr.synonia.nrj.models.WebRadios
import fr.synonia.nrj.models.callbacks.CustomRetrofitCallBack
import fr.synonia.nrj.models.events.AppInfosEvent
import fr.synonia.nrj.models.events.DrawerOpenedEvent
import fr.synonia.nrj.models.events.LiveEnableEvent
import fr.synonia.nrj.models.events.LiveRefreshEvent
import fr.synonia.nrj.models.events.MainColorChangeEvent
import fr.synonia.nrj.models.events.MediaChangeEvent
import fr.synonia.nrj.models.events.PlayingStateChangeEvent
import fr.synonia.nrj.models.events.PlaylistChangedEvent
import fr.synonia.nrj.models.events.TipsEvent
import fr.synonia.nrj.models.events.waze.InstructionDistanceUpdated
import fr.synonia.nrj.models.events.waze.InstructionUpdated
import fr.synonia.nrj.models.events.waze.NavigationStatusChanged
import fr.synonia.nrj.models.events.waze.RoundaboutExitUpdated
import fr.synonia.nrj.models.events.waze.StreetNameChanged
import fr.synonia.nrj.models.events.waze.TraficSideUpdated
import fr.synonia.nrj.player.NRJPlayer
import fr.synonia.nrj.rest.MTSAPI
import fr.synonia.nrj.rest.ServiceBuilder
import fr.synonia.nrj.rest.getApiResult
import fr.synonia.nrj.rest.responseAPiWithCallback
import fr.synonia.nrj.services.MixtapeDownloaderAsynctask
import fr.synonia.nrj.services.player.MetadatasWorker
import fr.synonia.nrj.ui.controllers.PlayPauseButtonController
import fr.synonia.nrj.ui.views.NextHitButton
import fr.synonia.nrj.ui.views.ReactButton
import fr.synonia.nrj.utils.AdsUtils
import fr.synonia.nrj.utils.DateUtils
import fr.synonia.nrj.utils.DeepLinkManager
import fr.synonia.nrj.utils.NetworkUtils
import fr.synonia.nrj.utils.PicassoUtils
import fr.synonia.nrj.utils.ShareUtils
import fr.synonia.nrj.utils.SharedUtils
import fr.synonia.nrj.utils.TipsOverlayUtils
import fr.synonia.nrj.utils.getStatusBarHeight
import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable
import timber.log.Timber
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.ParseException
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The fragment registers itself as progress and connection listener in onViewCreated, and
 * onDestroyView removes the progress registration; the Waze bar gets it as listener, so
 * onCloseNavigationBar and onStartSdk arrive here.
 */
class HomeFragment : AbstractFragment(), NRJPlayer.OnProgressListener, Miniplayer, NRJPlayer.PlayerConnectionListener, WazeNavigationBar.WazeNavigationBarListener {

    /**
     * Reassigned from the host activity in several places (options menu, view creation,
     * setupActionBar, marketing link taps) instead of being cached once.
     */
    private var actionBar: ActionBar? = null
    /**
     * The mixtape song last written to the title, artist and cover. onProgressChanged compares
     * against it so the views are redrawn only when the song at the playback position changes, and
     * updateCoverArt reads its cover path.
     */
    private var currentSong: MixtapeSong? = null
    /**
     * Filled in onViewCreated from the default display size; loadMarketingBanner reads it, so that
     * method must not run before onViewCreated has set it.
     */
    private lateinit var deviceSize: Point
    /**
     * True while the user drags the seek bar, so onProgressChanged stops moving the thumb under
     * the finger; the seek itself is sent once, on release.
     */
    private var seekBarTracking: Boolean = false
    private lateinit var activityIndicator: View
    /**
     * Created only when the inflated layout contains the miniplayer play/pause layout, hence
     * nullable; destroyed in onDestroy.
     */
    private var playPauseController: PlayPauseButtonController? = null
    /**
     * The radio playlist last pushed to the listening adapter; updateListening compares the new
     * playlist against it with equals to decide whether the list and its animation must be reset.
     */
    private var currentPlaylist: Playlist? = null
    /**
     * Handed to ListeningAdapter when it is built; updateListening clears it, while the new rows
     * reach the adapter through listeningAdapter.updateList.
     */
    private val listeningItems = ArrayList<MediaItem>()
    private lateinit var listeningAdapter: ListeningAdapter
    private lateinit var allAboutNrjAdapter: AllAboutNrjAdapter
    /**
     * Shortcut code read from the arguments, -1 when none is pending. Code 1 is handled in
     * onViewCreated; codes 2 and 3 wait for the AppInfos response, because they need a card that
     * only AppInfos provides.
     */
    private var pendingShortcut = -1
    /**
     * Deeplink code read from the arguments in onViewCreated and turned into a card through
     * DeepLinkManager; the arguments entry is overwritten once it has been read.
     */
    private var pendingDeeplink = ""

    /**
     * Full refresh run when the media changes. updatePlayerControls already calls
     * updateHdControls, which runs once more after updateClaim.
     */
    private fun refreshAll() {
        updatePlayerControls()
        updateClaim()
        updateHdControls()
        onPlayerIdle()
        setupActionBar()
    }

    /**
     * Phones use the miniplayer; a device whose is_tablet resource is true does not.
     */
    override fun implementsMiniplayer(context: Context): Boolean {
        return !context.resources.getBoolean(R.bool.is_tablet)

    }

    /**
     * Cover image last loaded for a radio; updateCoverArt skips Picasso while the current metadata
     * still points at it. Starting from an empty string makes the first real cover differ from it
     * and load.
     */
    private var lastCoverUrl: String? = ""

    /**
     * Cards shown in the row. Index 0 may hold a live card: addLiveCard inserts it there, and
     * updateCards keeps it across AppInfos refreshes.
     */
    private val cards = ArrayList<Card>()

    /**
     * Moves the ad banner down by its own height with a duration of 0, so it jumps out of sight at
     * once; a ViewPropertyAnimator starts by itself without start(). onPause calls it 500 ms after
     * pausing.
     */
    private fun slideBannerOut() {
        val banner = view?.findViewById<LinearLayout>(R.id.banner)
        if (banner != null) {
            banner.animate().translationY(banner.height.toFloat()).setDuration(0).setInterpolator(
                LinearInterpolator()
            )
        }
    }

    /**
     * Run for each playing-state event. For a Mixtape or PodcastEpisode the controls are not
     * rebuilt here; their title, seek bar and cover change through onProgressChanged instead.
     */
    private fun refreshPlayerState() {
        updateActivityIndicator()
        val media = NRJPlayer.getInstance().currentMedia
        if (media !is Mixtape && media !is PodcastEpisode)
            updatePlayerControls()
        onPlayerIdle()
        setupActionBar()
    }


    /**
     * Run on a playlist change while a live radio plays; updatePlayerControls reloads title,
     * artist, react button, cover art and the upcoming list from the new playlist.
     */
    private fun refreshWebRadio() {
        updatePlayerControls()
        onPlayerIdle()
        setupActionBar()
    }


    /**
     * Runs the toggle on the host activity's UI thread; requireActivity throws
     * IllegalStateException if the fragment is no longer attached.
     */
    private fun toggleFavorite(radio: WebRadios) {
        requireActivity().runOnUiThread { this.toggleFavoriteAfterLogin(radio) }
    }

    /**
     * When SharedUtils.toggleFavorite returns false, a login flow starts, and its callback toggles
     * once more only if the user is logged in by then. A true result ends the method, and nothing
     * happens when activity is null.
     */
    private fun toggleFavoriteAfterLogin(radio: WebRadios) {
        if (activity != null && !SharedUtils.getInstance(activity).toggleFavorite(radio)) {
            NRJAuth.login(requireActivity() as AppCompatActivity) {
                if (SharedUtils.getInstance(BaseApplication.context).isLoggedIn) {
                    SharedUtils.getInstance(activity).toggleFavorite(radio)
                }
            }
        }
    }


    /**
     * Rebuilds the upcoming tracks for the current WebRadios from the MetadatasWorker playlist of
     * the player's current slot; any other media leaves newList empty, so the title is hidden.
     */
    private fun updateListening() {
        val currentRadio = NRJPlayer.getInstance().currentMedia
        listeningItems.clear()

        val newList = ArrayList<MediaItem>()
        // Stays true for media that is not a WebRadios, so switching to a mixtape or podcast
        // pushes an empty list to the adapter.
        var shouldReset = true

        if (currentRadio is WebRadios) {
            val playlist = MetadatasWorker.getPlaylistForRadioId(currentRadio.radioId, NRJPlayer.getInstance().currentSlot)
            // A playlist equal to the stored one (by equals) means no reset: the adapter keeps its
            // rows and no layout animation plays. The first playlist after the fragment is created
            // always resets.
            if (currentPlaylist != null) {
                shouldReset = currentPlaylist != playlist
                if (shouldReset) currentPlaylist = playlist
            } else {
                currentPlaylist = playlist
                shouldReset = true
            }

            // metadatas is dereferenced with !!, so a playlist without a metadata list throws
            // here. When find returns null, indexOf(null) gives -1, which coerceAtLeast turns into
            // index 0.
            if (playlist != null && playlist.metadatas!!.size > 0) {
                // The upcoming list starts at the metadata entry whose id is 0, or at the first one
                // when there is none. From there only entries with a positive id are kept, and the
                // loop stops after 5 of them. When isShowUpcoming is false, the loop exits on its
                // first pass, so the list stays empty and the title is hidden.
                val fromIndex = playlist.metadatas!!.indexOf(playlist.metadatas!!.find { el -> el.id == 0 }).coerceAtLeast(0)
                var list = playlist.metadatas!!.drop(1)
                list = playlist.metadatas!!.subList(fromIndex, playlist.metadatas!!.size)
                // at most 5 upcoming tracks
                for (metadata in list) {
                    if (currentRadio.isShowUpcoming) {
                        // Example: ids [4, 0, 9, -2, 7] give fromIndex 1 and the sublist [0, 9,
                        // -2, 7]; the entry with id 0 fails the positive test, so only 9 and 7
                        // become rows.
                        if (metadata.id > 0)
                            newList.add(MediaItem.newInstance(metadata))
                        if (newList.size == 5)
                            break
                    } else
                        break
                }
            }
        }

        // Visibility follows newList even when shouldReset is false and the adapter keeps its
        // earlier rows.
        requireView().findViewById<TextView>(R.id.listeningTitleTextView).visibility = if (newList.size > 0) View.VISIBLE else View.GONE

        // scheduleLayoutAnimation replays the fall-down layout animation set in onViewCreated on
        // the next layout pass, so it plays only when the list really changed.
        if (shouldReset) {
            listeningAdapter.updateList(newList)
            requireView().findViewById<RecyclerView>(R.id.listeningRecyclerView).scheduleLayoutAnimation()
        }
    }

    /**
     * The banner is prepared only when AppInfos is loaded with a marketing menu,
     * SharedUtils.hasMarketing is true and the banner has not been seen in this process;
     * showMarketingBanner sets hasSeenMarketing. onViewCreated calls this before AppInfos may be
     * loaded, and the AppInfos response calls it again when the network is connected.
     */
    private fun loadMarketingBanner() {
        if (activity != null && BaseApplication.infos != null && BaseApplication.infos!!.hasMarketingMenu() && SharedUtils.getInstance(
                activity
            ).hasMarketing() && !BaseApplication.hasSeenMarketing
        ) {
            var displayWidth = deviceSize.x
            val displayHeight = deviceSize.y

            val orientation = resources.configuration.orientation
            // deviceSize was captured in the orientation at view creation; in landscape its height
            // is the shorter side, so a 2340×1080 display uses 1080 as the width here.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                displayWidth = displayHeight
            }

            requireView().findViewById<WebView>(R.id.marketingBannerWebView).visibility = View.VISIBLE
            // Height keeps a 640:220 ratio to the width: a width of 1080 gives 1080 * 220 / 640 =
            // 371 px after integer division.
            requireView().findViewById<WebView>(R.id.marketingBannerWebView).layoutParams.height = displayWidth * 220 / 640
            requireView().findViewById<WebView>(R.id.marketingBannerWebView).webViewClient = object : WebViewClient() {
                // The banner is revealed only once a page has loaded. onPageFinished can fire
                // again after the reload calls below; showMarketingBanner animates only while the
                // banner is not VISIBLE.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    showMarketingBanner(true)
                }

                // Every branch returns true, so the WebView never follows a link itself. Each tap
                // first sends the click tag, shows the action bar again and hides the banner, then
                // dispatches on the URL.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    Tag.create().sendMarketingAutoPromo(
                        true,
                        BaseApplication.infos!!.marketingLabel
                    )
                    actionBar = if (activity is MainActivity) (activity as MainActivity).supportActionBar else null
                    actionBar?.show()
                    hideMarketingBanner()
                    // The two marketing scheme URLs: a logged-in user gets MarketingErrorDialog,
                    // anyone else gets the login flow, whose callback only hides the banner.
                    if (url == getString(R.string.marketing_url_scheme) || url == getString(R.string.marketing_nrj_url_scheme)) {
                        if (SharedUtils.getInstance(context).isLoggedIn) {
                            MarketingErrorDialog(this@HomeFragment).invoke(true)
                        } else {
                            NRJAuth.login(requireActivity() as AppCompatActivity) { hideMarketingBanner() }
                        }
                        return true
                    } else if (url != null && url.startsWith("tel:")) {
                        // A failure to start the dialer is only logged to Crashlytics; the tap is
                        // consumed either way.
                        try {
                            val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                            startActivity(callIntent)
                            view!!.reload()
                        } catch (e2: java.lang.Exception) {
                            FirebaseCrashlytics.getInstance().log("tel not supported")
                        }

                        return true
                    } else if (url != null && url.startsWith("sms:") || url!!.startsWith("mailto:")) {
                        try {
                            val sendIntent = Intent(Intent.ACTION_VIEW)
                            sendIntent.data = Uri.parse(url)
                            startActivity(sendIntent)
                            view!!.reload()
                        } catch (e2: java.lang.Exception) {
                            FirebaseCrashlytics.getInstance().log("sms not supported")
                        }

                        return true
                    } else if (url.startsWith("deeplink://")) {
                        openCard(DeepLinkManager.redirectByDeepLink(url), null)
                        return true
                    } else {
                        (activity as MainActivity).goToMarketingWith(url)
                        return true
                    }
                }
            }
            // Close handler for the banner; onViewCreated and later loadMarketingBanner calls each
            // set one, the last one set wins, and all of them only hide the banner.
            val marketingCloseButton = requireView().findViewById<ImageButton>(R.id.marketingCloseButton)
            marketingCloseButton.setOnClickListener { onMarketingCloseTap() }
            // With a null or empty marketingBannerUrl nothing is loaded, so onPageFinished never
            // fires and showMarketingBanner is not reached, although the WebView was made visible
            // above.
            if (BaseApplication.infos!!.marketingBannerUrl != null && BaseApplication.infos!!.marketingBannerUrl!!.length > 0) {

                val urlString = BaseApplication.infos!!.marketingBannerUrl
                val url = URL(urlString)
                val webView = requireView().findViewById<WebView>(R.id.marketingBannerWebView)
                // The Location header is read by hand with redirects disabled, so the WebView
                // loads the redirect target directly. getHeaderField makes the connection perform
                // the request on first use, so it runs off the main thread. When there is no
                // Location header, the original URL is loaded.
                Thread {
                    val con = url.openConnection() as HttpURLConnection
                    con.instanceFollowRedirects = false // prevent auto redirect
                    // An IOException while making the request also yields null, which falls back
                    // to loading the original URL.
                    val loc = try { con.getHeaderField("Location") } catch (e: java.io.IOException) { null }
                    con.disconnect()
                    if (loc != null) {
                        // load the redirect target
                        val uu = URL(loc)
                        // WebView methods must be called on the UI thread, so post hands loadUrl
                        // back to the WebView's thread from this worker thread.
                        webView.post { webView.loadUrl(uu.toString()) }
                    } else {
                        webView.post { webView.loadUrl(url.toString()) }
                    }
                }.start()
            }


        } else {
            hideMarketingBanner()
        }
    }

    /**
     * Close handler set in onViewCreated; it and onMarketingCloseTap both only hide the banner.
     */
    private fun dismissMarketing() {

        hideMarketingBanner()
    }

    private fun onMarketingCloseTap() {
        hideMarketingBanner()
    }

    /**
     * Shares according to the media type; for a WebRadios nothing is shared when MetadatasWorker
     * has no playlist for the current slot.
     */
    private fun onShareClick() {
        Log.d("DevLog", "share")
        val media = NRJPlayer.getInstance().currentMedia
        when (media) {
            is Mixtape -> ShareUtils.shareMixtape(media)
            is PodcastEpisode -> {
                ShareUtils.sharePodcast(media)
            }
            is WebRadios -> {
                val playlist = MetadatasWorker.getPlaylistForRadioId(media.radioId, NRJPlayer.getInstance().currentSlot)
                if (playlist != null) {
                    ShareUtils.shareRadio(media, playlist.currentMetadata)
                }
            }
        }
    }

    /**
     * When AppInfos has a thematic restricted menu and the user is not logged in, a login flow
     * starts and SkipPreviousListener skips only if the login succeeded; otherwise the player
     * skips at once.
     */
    private fun onPreviousClick() {
        val appInfos = BaseApplication.infos
        if (appInfos != null && appInfos.hasThematicRestrictedMenu() && !SharedUtils.getInstance(requireContext()).isLoggedIn) {
            NRJAuth.login(requireActivity() as AppCompatActivity, SkipPreviousListener)
        } else {
            NRJPlayer.getInstance().skipToPrevious()
        }
    }

    /**
     * Same gate as onPreviousClick, using SkipNextListener and skipToNext.
     */
    private fun onNextClick() {
        val appInfos = BaseApplication.infos
        if (appInfos != null && appInfos.hasThematicRestrictedMenu() && !SharedUtils.getInstance(requireContext()).isLoggedIn) {
            NRJAuth.login(requireActivity() as AppCompatActivity, SkipNextListener)
        } else {
            NRJPlayer.getInstance().skipToNext()
        }
    }

    /**
     * Flips the stored quality: NORMAL becomes HIGH, and any other value, HIGH included, becomes
     * NORMAL. The HD checkbox is refreshed from the new value before the player is asked to play
     * again with play(false).
     */
    private fun toggleQualityFromApp() {
        val shared = SharedUtils.getInstance(BaseApplication.context)
        if (shared.listeningQuality == SharedUtils.NORMAL)
            shared.listeningQuality = SharedUtils.HIGH
        else
            shared.listeningQuality = SharedUtils.NORMAL
        updateHdControls()
        NRJPlayer.getInstance().play(false)
    }

    /**
     * Same flip as toggleQualityFromApp, but through the fragment's context. The listener set at
     * the end of onViewCreated replaces the one set in the miniplayer block, so HD frame taps run
     * this method.
     */
    private fun toggleQuality() {
        val shared = SharedUtils.getInstance(context)
        if (shared.listeningQuality == SharedUtils.NORMAL)
            shared.listeningQuality = SharedUtils.HIGH
        else
            shared.listeningQuality = SharedUtils.NORMAL
        updateHdControls()
        NRJPlayer.getInstance().play(false)
    }


    /**
     * Playing, stopped and paused hide the spinner: it fades out over 500 ms and is set GONE at
     * the end. Any other state (buffering, connecting and the like) sets it VISIBLE at the start
     * of a 500 ms fade-in.
     */
    private fun updateActivityIndicator() {
        val playingState = NRJPlayer.getInstance().playingState
        Timber.tag("PLAYINGSTATE").d(playingState.toString())
        if (playingState == PlaybackStateCompat.STATE_PLAYING || playingState == PlaybackStateCompat.STATE_STOPPED || playingState == PlaybackStateCompat.STATE_PAUSED) {
            activityIndicator.animate().alpha(0f).setDuration(500).setInterpolator(AccelerateInterpolator()).setListener(object :
                AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    activityIndicator.visibility = View.GONE
                }
            }).start()
        } else {
            activityIndicator.animate().alpha(1f).setDuration(500).setInterpolator(AccelerateInterpolator()).setListener(object :
                AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    activityIndicator.visibility = View.VISIBLE
                }
            }).start()
        }
    }

    /**
     * Replaces the cards with those from AppInfos while keeping a live card already at index 0.
     * Example: [live, a, b] with infos cards [c, d] becomes [live, c, d].
     */
    private fun updateCards(infos: AppInfos) {
        if (isDetached) return
        var live: Card? = null
        if (cards.size > 0 && cards[0].live) live = cards[0]
        cards.clear()
        live?.let { cards.add(it) }
        cards.addAll(infos.cards)
        allAboutNrjAdapter.updateCards(cards)
    }

    /**
     * Clearing the text first leaves the claim empty for media other than WebRadios. The geo claim
     * is used only when the player is in geo mode and geoClaim is not empty.
     */
    private fun updateClaim() {
        val currentRadio = NRJPlayer.getInstance().currentMedia
        requireView().findViewById<TextView>(R.id.claim).text = ""
        if (currentRadio is WebRadios) {
            if (NRJPlayer.getInstance().isGeo && currentRadio.geoClaim != null && currentRadio.geoClaim.length > 0) {
                setClaimText(currentRadio.geoClaim)
            } else {
                setClaimText(currentRadio.claim)
            }
        }
    }

    /**
     * The response stores AppInfos globally, posts AppInfosEvent, sets the cards title and phone
     * background, rebuilds the cards, opens a pending shortcut and, when connected, loads the
     * marketing banner. An IllegalStateException thrown on the way (for example from requireView
     * once the view is gone) is logged to Crashlytics; a failed call is only logged.
     */
    private fun loadAppInfos() {
        val appService = ServiceBuilder.create(MTSAPI::class.java).build(getString(R.string.mts_base_url))
        val call = appService.getAppInfos(getString(R.string.url_path_lang), 6, getString(R.string.mts_radio_id))
        call.responseAPiWithCallback(object : CustomRetrofitCallBack<AppInfos>() {
            override fun onResponse(appInfos: AppInfos?) {
                if (appInfos != null) {
                    if (isDetached)
                        return
                    try {
                        BaseApplication.infos = appInfos
                        BaseApplication.eventBus!!.post(AppInfosEvent())
                        view?.findViewById<TextView>(R.id.cardsTitleTextView)?.text = appInfos.resultGenreLabel

                        if (!resources.getBoolean(R.bool.is_tablet))
                            PicassoUtils.with(BaseApplication.context).load(appInfos.backgroundHomeUrl).fit()
                                .into(requireView().findViewById<View>(R.id.background) as ImageView)
                        this@HomeFragment.updateCards(appInfos)
                        // Shortcut 3 opens the FAVORITES card and shortcut 2 the SUGGESTIONS card,
                        // each only when AppInfos contains a card of that action; pendingShortcut
                        // is reset to -1 before the activity starts, and stays pending when the
                        // card is absent.
                        if (pendingShortcut != -1) {
                            if (pendingShortcut == 3 && appInfos.getCardByType(Card.Action.FAVORITES) != null) {
                                val intent = Intent(requireContext(), CardActivity::class.java)
                                intent.putExtra("EXTRA_CARD", appInfos.getCardByType(Card.Action.FAVORITES))
                                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity())
                                pendingShortcut = -1
                                ActivityCompat.startActivityForResult(
                                    requireActivity(), intent, 9999, options.toBundle()
                                )

                            }

                            if (pendingShortcut == 2 && appInfos.getCardByType(Card.Action.SUGGESTIONS) != null) {
                                val intent = Intent(requireContext(), CardActivity::class.java)
                                intent.putExtra("EXTRA_CARD", appInfos.getCardByType(Card.Action.SUGGESTIONS))
                                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity())
                                pendingShortcut = -1
                                ActivityCompat.startActivityForResult(
                                    requireActivity(), intent, 9999, options.toBundle()
                                )
                            }
                        }
                        // Marketing banner is only tried with a connection, after infos has been
                        // stored, because loadMarketingBanner requires BaseApplication.infos.
                        if (NetworkUtils.isConnected())
                            loadMarketingBanner()
                    } catch (e: IllegalStateException) {
                        e.message?.let { FirebaseCrashlytics.getInstance().log(it) }

                    }

                }
            }

            override fun onFail(error: Any, msg: String) {
                Log.d("DevLog E2", msg)

            }
        })
    }

    /**
     * The version argument is sent only when ws_version_number is 2 or more and is null otherwise.
     * The first video of the answer is stored in BaseApplication.liveVideo, which addLiveCard and
     * openCard read later.
     */
    private fun loadLiveVideo() {
        val apiInterface = ServiceBuilder.create(MTSAPI::class.java).build(
            getString(R.string.mts_base_url)
        )
        val version =
            if (resources.getInteger(R.integer.ws_version_number) >= 2) resources.getInteger(R.integer.ws_version_number) else null
        val call = apiInterface.getLiveVideo(getString(R.string.url_path_lang), version, getString(R.string.mts_radio_id))
        call.responseAPiWithCallback(object : CustomRetrofitCallBack<LiveVideos>() {
            override fun onResponse(liveVideos: LiveVideos?) {
                if (liveVideos != null && liveVideos.videos.size > 0) {
                    val liveVideo = liveVideos.videos[0]
                    BaseApplication.liveVideo = liveVideo
                    try {
                        val promoShowLiveBadge = DateUtils.liveDateFormat.parse(liveVideo.promoStartDateString)
                        val showBadge = DateUtils.liveDateFormat.parse(liveVideo.startDateString)
                        val hideBadge = DateUtils.liveDateFormat.parse(liveVideo.endDateString)

                        val now = Date()
                        // Live is enabled between the promo start and the start, or between the
                        // start and the end. Example with promo 18:00, start 20:00, end 22:00: at
                        // 19:00 the first test holds, at 21:00 the second, at 23:00 neither.
                        // Unparseable dates end in the empty ParseException handler.
                        if ((promoShowLiveBadge!!.before(now) && showBadge!!.after(now)) || (showBadge!!.before(now) && hideBadge!!.after(
                                now
                            ))
                        ) {
                            BaseApplication.eventBus!!.post(LiveEnableEvent())
                            Tag.create().sendLiveAutoPromo(false, liveVideo.name)
                            addLiveCard()

                        }
                    } catch (e: ParseException) {
                    }
                }
            }


            // A failed live request leaves BaseApplication.liveVideo as it was and shows nothing.
            override fun onFail(error: Any, msg: String) {

            }
        })
    }

    /**
     * Each dot is followed by a line break: "Hits. Music." becomes "Hits.\n Music.\n". Kotlin's
     * String.replace with a String argument is literal, not a regex.
     */
    private fun setClaimText(claim: String) {
        requireView().findViewById<TextView>(R.id.claim).text = claim.replace(".", ".\n")
    }

    /**
     * Recolors the next-hit button, the react button and the claim; skipped when the fragment has
     * no activity or is detached.
     */
    @SuppressLint("NewApi")
    private fun updateThemeColor(color: Int) {
        if (activity != null && !this.isDetached) {
            requireView().findViewById<NextHitButton>(R.id.nextHitButton).updateColor(color)
            requireView().findViewById<ReactButton>(R.id.reactButton).updateColor(color)

            requireView().findViewById<TextView>(R.id.claim).setTextColor(color)
        }
    }

    /**
     * Chooses the jacket image by media type. For a WebRadios it also refreshes the upcoming list
     * first; for a PodcastEpisode it uses the thumbnail, and for a Mixtape the local cover file of
     * currentSong.
     */
    private fun updateCoverArt() {
        if (NRJPlayer.getInstance().currentMedia is WebRadios) {
            val currentRadio = NRJPlayer.getInstance().currentMedia as WebRadios
            val playlist = MetadatasWorker.getPlaylistForRadioId(currentRadio.radioId, NRJPlayer.getInstance().currentSlot)
            updateListening()
            if (playlist != null && playlist.metadatas!!.size > 0) {
                // The cover is reloaded only when the current metadata names another image. The
                // claim is hidden once a cover loads, and shown when loading fails or the resolved
                // URL is empty.
                if (lastCoverUrl != playlist.currentMetadata.coverImage) {
                    lastCoverUrl = playlist.currentMetadata.coverImage
                    val coverArtUrl = BaseApplication.getSongPicsUrl(lastCoverUrl)
                    if (coverArtUrl != null && coverArtUrl.isNotEmpty()) {

                        PicassoUtils.with(BaseApplication.context).load(coverArtUrl).fit().into(requireView().findViewById<View>(R.id.jacket) as ImageView, object :
                            Callback {
                            override fun onSuccess() {
                                view?.findViewById<TextView>(R.id.claim)?.visibility = View.INVISIBLE
                            }

                            override fun onError(e: java.lang.Exception?) {
                                view?.findViewById<TextView>(R.id.claim)?.visibility = View.VISIBLE
                            }
                        })
                    } else {
                        requireView().findViewById<TextView>(R.id.claim).visibility = View.VISIBLE
                    }
                }
            }
        } else if (NRJPlayer.getInstance().currentMedia is PodcastEpisode) {
            val currentPodcastEpisode = NRJPlayer.getInstance().currentMedia as PodcastEpisode
            if (currentPodcastEpisode.thumbnail != null && currentPodcastEpisode.thumbnail!!.isNotEmpty()) {
                PicassoUtils.with(BaseApplication.context).load(currentPodcastEpisode.thumbnail).fit().into(requireView().findViewById<View>(R.id.jacket) as ImageView)
            }
        } else if (NRJPlayer.getInstance().currentMedia is Mixtape) {
            // Mixtape covers are local files, loaded through a file Uri; nothing is loaded while
            // currentSong is null.
            if (this.currentSong != null) {

                val song = Uri.fromFile(File(this.currentSong!!.cover))
                PicassoUtils.with(
                    BaseApplication.context
                ).load(song).fit().into(requireView().findViewById<View>(R.id.jacket) as ImageView)
            }
        }

    }


    /**
     * Also hides the spinner directly, without the fade used by updateActivityIndicator.
     */
    override fun onConnected() {
        hideConnectionError()
        activityIndicator.visibility = View.GONE

    }

    /**
     * Only onConnectionLost shows the network error overlay; this callback and onConnected both
     * hide it.
     */
    override fun onConnectionError(error: Int) {
        hideConnectionError()

    }

    override fun onConnectionLost() {
        showConnectionError()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setHasOptionsMenu(true)
    }

    /**
     * The flags make onResume keep the bar hidden for the rest of the process. Returns false to
     * the WazeNavigationBar.
     */
    override fun onCloseNavigationBar(): Boolean {
        BaseApplication.wantToConnectToWaze = false
        BaseApplication.isUserHasClosedWazeBanner = true
        requireView().findViewById<WazeNavigationBar>(R.id.wazeNavigationBar).visibility = View.GONE
        this.showWazeNavBar(false)
        return false
    }

    /**
     * The menu is cleared before inflating menu_wall, so entries added by others are dropped. Here
     * the burger icon is set untinted, while onViewCreated and setupActionBar set a tinted copy.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_wall, menu)

        actionBar = (requireActivity() as AppCompatActivity).supportActionBar
        if (actionBar != null) {
            actionBar!!.title = ""
            actionBar!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            actionBar!!.setHomeAsUpIndicator(R.drawable.ic_burger)
        }
    }

    /**
     * Releases the play/pause controller created in onViewCreated.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (playPauseController != null) playPauseController!!.destroy()


    }

    /**
     * onProgressChanged calls requireView, which throws once the view is gone, so the progress
     * registration from onViewCreated is removed before the view is torn down.
     */
    override fun onDestroyView() {
        NRJPlayer.getInstance().removeProgressListener(this)
        super.onDestroyView()
    }

    /**
     * Opening the navigation drawer hides the marketing banner.
     */
    @Subscribe
    fun onDrawerOpenedEvent(event: DrawerOpenedEvent) {
        hideMarketingBanner()
    }

    /**
     * Layout inflated for this fragment; every view id looked up through requireView comes from
     * it.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }

    /**
     * Waze bus events are forwarded straight to the bar; the fields read with !! must be non-null
     * or this throws.
     */
    @Subscribe
    fun onInstructionDistanceUpdatedEvent(event: InstructionDistanceUpdated) {
        requireView().findViewById<WazeNavigationBar>(R.id.wazeNavigationBar).onInstructionDistanceUpdated(event.s, event.i!!)
    }

    @Subscribe
    fun onInstructionUpdatedEvent(event: InstructionUpdated) {
        requireView().findViewById<WazeNavigationBar>(R.id.wazeNavigationBar).onInstructionUpdated(event.newInstruction)
    }

    /**
     * Adds a live card while now lies between the promo start and the end of the stored live
     * video, the whole window loadLiveVideo tests in two parts. A card already at index 0 blocks a
     * second one, and the row scrolls back to the start. Any exception, including a missing live
     * video, is ignored.
     */
    private fun addLiveCard() {
        val liveVideo = BaseApplication.liveVideo

        try {
            val promoShowLiveBadge = DateUtils.liveDateFormat.parse(liveVideo!!.promoStartDateString)
            val hideCompanionBadge = DateUtils.liveDateFormat.parse(liveVideo.endDateString)
            val now = Date()
            if (promoShowLiveBadge!!.before(now) && hideCompanionBadge!!.after(now)) {
                if (!(cards.size > 0 && cards[0].live)) {
                    val card = Card("live", "", liveVideo.name, liveVideo.logoURLString, liveVideo.logoURLString, true, liveVideo.foregroundColorString)
                    cards.add(0, card)
                    allAboutNrjAdapter.updateCards(cards)
                    val manager = requireView().findViewById<RecyclerView>(R.id.cardsRecyclerView).layoutManager
                    if (manager != null) {
                        manager.smoothScrollToPosition(requireView().findViewById(R.id.cardsRecyclerView), null, 0)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Re-checks the live window on each refresh tick, but only once a live video has been loaded.
     */
    private fun onLiveRefreshTick() {
        if (BaseApplication.liveVideo != null) addLiveCard()
    }

    /**
     * Otto delivers events on the posting thread, so the work is moved to the UI thread before
     * touching views.
     */
    @Subscribe
    fun onLiveRefreshEvent(@Suppress("UNUSED_PARAMETER") event: LiveRefreshEvent) {
        requireActivity().runOnUiThread { this.onLiveRefreshTick() }

    }

    /**
     * Runs on the UI thread, posted by onMainColorChangeEvent.
     */
    private fun onMainColorChanged(event: MainColorChangeEvent) {
        updateThemeColor(event.color)
    }

    @Subscribe
    fun onMainColorChangeEvent(event: MainColorChangeEvent) {

        requireActivity().runOnUiThread { this.onMainColorChanged(event) }
    }

    /**
     * Returns early without an activity, since requireActivity would throw.
     */
    @Subscribe
    fun onMediaChangedEvent(@Suppress("UNUSED_PARAMETER") event: MediaChangeEvent) {
        if (activity == null) return

        requireActivity().runOnUiThread { this.refreshAll() }
    }

    @Subscribe
    fun onNavigationStatusChangedEvent(event: NavigationStatusChanged) {
        requireView().findViewById<WazeNavigationBar>(R.id.wazeNavigationBar).onNavigationStatusChanged(event.isChanged!!)
    }

    /**
     * The wall item sends a click tag and opens WallGenreActivity from the activity with request
     * code 9999; other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_wall) {
            Tag.create().setLevel2(R.integer.NRJLevelMiscLinks).setChapter(R.string.NRJClickChapterWall).sendClick("home")
            val intent = Intent(activity, WallGenreActivity::class.java)
            requireActivity().startActivityForResult(intent, 9999)
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Device discovery is stopped here and restarted in onResume; the ad banner slides out 500 ms
     * later.
     */
    override fun onPause() {
        super.onPause()
        Chromecast.getInstance().stopDiscoveringDevices()
        val banner = view?.findViewById<LinearLayout>(R.id.banner)
        banner?.postDelayed({ this.slideBannerOut() }, 500)
    }

    /**
     * Every playing-state change refreshes the spinner, the action bar and, for live radios, the
     * controls.
     */
    @Subscribe
    fun onPlayingStateChangeEvent(@Suppress("UNUSED_PARAMETER") event: PlayingStateChangeEvent) {
        requireActivity().runOnUiThread { this.refreshPlayerState() }
    }

    /**
     * Playlist changes matter only while a live radio plays; they refresh its title, artist and
     * lists.
     */
    @Subscribe
    fun onPlaylistChangedEvent(@Suppress("UNUSED_PARAMETER") event: PlaylistChangedEvent) {
        if (activity == null) return
        if (NRJPlayer.getInstance().currentMedia is WebRadios) {
            requireActivity().runOnUiThread { this.refreshWebRadio() }
        }
    }

    /**
     * Works only for podcasts and mixtapes; progress and duration are in milliseconds. Example:
     * duration 3,725,000 and progress 65,000 give a remaining 3,660,000 ms, shown "-01:01:00", and
     * an elapsed "01:05" without hours.
     */
    override fun onProgressChanged(progress: Int) {
        val media = NRJPlayer.getInstance().currentMedia
        if (media is PodcastEpisode || media is Mixtape) {
            val duration: Int = NRJPlayer.getInstance().duration
            requireView().findViewById<SeekBar>(R.id.seekBar).max = duration

            //remaining time
            var hours = TimeUnit.MILLISECONDS.toHours((duration - progress).toLong())
            var minutes = TimeUnit.MILLISECONDS.toMinutes((duration - progress).toLong()) - TimeUnit.HOURS.toMinutes(
                TimeUnit.MILLISECONDS.toHours((duration - progress).toLong())
            )
            var seconds = TimeUnit.MILLISECONDS.toSeconds((duration - progress).toLong()) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes((duration - progress).toLong())
            )
            if (hours != 0L) {
                requireView().findViewById<TextView>(R.id.remainingTimeTextView).text = String.format("-%02d:%02d:%02d", hours, minutes, seconds)
            } else {
                requireView().findViewById<TextView>(R.id.remainingTimeTextView).text = String.format("-%02d:%02d", minutes, seconds)
            }

            //elapsed time
            hours = TimeUnit.MILLISECONDS.toHours(progress.toLong())
            minutes = (TimeUnit.MILLISECONDS.toMinutes(progress.toLong()) - TimeUnit.HOURS.toMinutes(
                TimeUnit.MILLISECONDS.toHours(progress.toLong())
            ))
            seconds = (TimeUnit.MILLISECONDS.toSeconds(progress.toLong()) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(progress.toLong())
            ))
            if (hours != 0L) {
                requireView().findViewById<TextView>(R.id.elapsedTimeTextView).text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
            } else {
                requireView().findViewById<TextView>(R.id.elapsedTimeTextView).text = String.format("%02d:%02d", minutes, seconds)
            }


            // The thumb follows playback only while the user is not dragging it; seekBar.max was
            // set to the duration above, so progress uses the same milliseconds.
            if (!seekBarTracking) requireView().findViewById<SeekBar>(R.id.seekBar).progress = progress


            if (media is Mixtape) {
                // Positions are passed to getCurrentSong in whole seconds: 65,500 ms becomes 65.
                val currentSong = media.getCurrentSong(progress / 1000)
                if (currentSong != null) {
                    if (this.currentSong == null || this.currentSong != currentSong) {
                        this.currentSong = currentSong
                        if (!isDetached && activity != null) {
                            requireView().findViewById<TextView>(R.id.artist).text = currentSong.artist
                            requireView().findViewById<TextView>(R.id.title).text = currentSong.title
                            updateCoverArt()
                        }
                    }
                }

            }
        }


    }

    /**
     * Sets up the home ad, migrates stored mixtapes, sends the screen tag, restarts device
     * discovery and refreshes every control, then shows the Waze bar and the HD tips as needed.
     */
    override fun onResume() {
        super.onResume()
        val activity = activity
        AdsUtils.initAd(activity, requireView().findViewById<ViewGroup>(R.id.banner), getString(R.string.banner_home))


        // Stored mixtapes whose localUrl contains "storage/emulated" are removed from SharedUtils
        // and downloaded again.
        val list = SharedUtils.getInstance(activity).mixtapes.filter { el ->
            val localUrl = el.localUrl
            localUrl.contains("storage/emulated")
        }

        for (item in list) {
            Log.d("DevLog", "migrating item ${item.localUrl}")
            SharedUtils.getInstance(activity).removeMixtape(item)
            val task = MixtapeDownloaderAsynctask(item).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR
            )
            // Each download task is kept in BaseApplication.mixtapesAsyncTasks under the mixtape
            // URL, so a second task for the same URL replaces the entry.
            BaseApplication.mixtapesAsyncTasks[item.url] = task
        }
        FirebaseCrashlytics.getInstance().log(HomeFragment::class.java.simpleName)
        sendPlayerScreenTag()

        Chromecast.getInstance().startDiscoveringDevices()
        Chromecast.getInstance().addMediaRouteButton(
            context, requireView().findViewById<MediaRouteButton>(R.id.chromecastMediaRouteButton)
        )
        updateThemeColor(BaseApplication.currentColor)
        updateClaim()
        updatePlayerControls()
        updateListening()


        updateHdControls()

        // The Waze bar is shown only when the Waze audio SDK exists, is connected and the user has
        // not closed the bar in this process.
        if (NRJPlayer.getInstance().wazeAudioSdk == null || !NRJPlayer.getInstance().wazeAudioSdk.isConnected || BaseApplication.isUserHasClosedWazeBanner) {
            showWazeNavBar(false)
        } else {
            showWazeNavBar(true)
        }

        // When the wall tip is checked, tablets draw the HD tips overlay directly, while phones
        // post a TipsEvent for another component to show it.
        if (resources.getBoolean(R.bool.is_tablet)) {
            if (SharedUtils.getInstance(requireContext()).isWallTipChecked) {
                TipsOverlayUtils.showHDTips(
                    requireActivity(),
                    requireView().findViewById<View>(R.id.homePlayerHDFramelayout),
                    requireView().findViewById<View>(R.id.hdTipsOverlay),
                    requireView().findViewById<View>(R.id.hdTipsOverlayBackground),
                    requireView().findViewById<View>(R.id.hdTipsTextView)
                )
            }
        } else {
            if (SharedUtils.getInstance(requireContext()).isWallTipChecked) {
                BaseApplication.eventBus!!.post(TipsEvent(TipsEvent.Type.HD, true))
            }
        }
    }


    @Subscribe
    fun onRoundaboutExitUpdatedEvent(event: RoundaboutExitUpdated) {
        requireView().findViewById<WazeNavigationBar>(R.id.wazeNavigationBar).onRoundaboutExitUpdated(event.instruction!!)
    }


    /**
     * Waze SDK start requests open Waze when its SDK is connected, else they ask the player to
     * connect.
     */
    override fun onStartSdk() {
        openWaze()
    }

    @Subscribe
    fun onStreetNameChangedEvent(event: StreetNameChanged) {
        requireView().findViewById<WazeNavigationBar>(R.id.wazeNavigationBar).onStreetNameChanged(event.name)
    }

    @Subscribe
    fun onTrafficSideUpdatedEvent(event: TraficSideUpdated) {
        requireView().findViewById<WazeNavigationBar>(R.id.wazeNavigationBar).onTrafficSideUpdated(event.isUpdated!!)
    }

    /**
     * Wires the whole screen: action bar, Waze listener, lists, one-shot arguments, player
     * listeners and seek bar, then starts the live and AppInfos requests. The layout must contain
     * every id looked up with requireView here, except those read with ?.
     */
    @Suppress("UNUSED_VARIABLE")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        actionBar = (requireActivity() as AppCompatActivity).supportActionBar
        if (actionBar != null) {
            actionBar!!.title = ""
            actionBar!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val homeAsUpIndicator = ContextCompat.getDrawable(requireContext(), R.drawable.ic_burger)
            if (homeAsUpIndicator != null) {
                DrawableCompat.setTint(
                    homeAsUpIndicator, ContextCompat.getColor(
                        requireContext(), R.color.menu_background
                    )
                )
                actionBar!!.setHomeAsUpIndicator(homeAsUpIndicator)
            }
        }
        requireView().findViewById<WazeNavigationBar>(R.id.wazeNavigationBar).setListener(this)
        // Sized before loadMarketingBanner runs further down, which depends on it.
        deviceSize = Point()
        requireActivity().windowManager.defaultDisplay.getSize(deviceSize)

        // Phone: keep the content below the status bar
        if (!resources.getBoolean(R.bool.is_tablet)) {
            val scroll = requireView().findViewById<NestedScrollView>(R.id.homeScrollView)
            scroll.setPadding(
                scroll.paddingLeft,
                (requireActivity() as MainActivity).getStatusBarHeight(),
                scroll.paddingRight,
                scroll.paddingBottom
            )
        }

        // Miniplayer Play/Pause control


        val miniplayerControlLayout = requireView().findViewById<FrameLayout>(R.id.homePlayerPlayPauseControlLayout)
        // The play/pause controller and the first HD listener exist only in layouts that have the
        // miniplayer control.
        if (miniplayerControlLayout != null) {
            playPauseController = PlayPauseButtonController(
                context,
                miniplayerControlLayout,
                null
            )


            val hdButton = requireView().findViewById<FrameLayout>(R.id.homePlayerHDFramelayout)
            // This listener is replaced by the one set near the end of onViewCreated.
            hdButton?.setOnClickListener { toggleQualityFromApp() }
        }

        // Card taps open through openCard with the adapter's shared-element views.
        allAboutNrjAdapter = AllAboutNrjAdapter { card, views ->
            openCard(card, views)
        }

        requireView().findViewById<RecyclerView>(R.id.cardsRecyclerView).apply {
            layoutManager =
                LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = allAboutNrjAdapter
        }

        listeningAdapter = ListeningAdapter(listeningItems)
        requireView().findViewById<RecyclerView>(R.id.listeningRecyclerView).isNestedScrollingEnabled = false
        // Tablets in portrait show upcoming tracks in a two-column grid; other layouts use a
        // vertical list.
        if (resources.getBoolean(R.bool.is_tablet) && resources.getBoolean(R.bool.is_port)) {
            requireView().findViewById<RecyclerView>(R.id.listeningRecyclerView).layoutManager = GridLayoutManager(requireContext(), 2)
        } else {
            requireView().findViewById<RecyclerView>(R.id.listeningRecyclerView).layoutManager = LinearLayoutManager(requireContext())
        }
        val animation = AnimationUtils.loadLayoutAnimation(requireContext(), R.anim.layout_animation_fall_down)
        requireView().findViewById<RecyclerView>(R.id.listeningRecyclerView).layoutAnimation = animation


        requireView().findViewById<RecyclerView>(R.id.listeningRecyclerView).adapter = listeningAdapter
        if (arguments != null && requireArguments().containsKey("shortcut_key")) {
            // The same arguments bundle is reused when the view is recreated, so the code is
            // overwritten after reading to keep it from being replayed.
            pendingShortcut = requireArguments().getInt("shortcut_key", -1)
            requireArguments().putInt("shortcut_key", -1)// clean value

            // Shortcut 1 opens a radios card built here, without waiting for AppInfos.
            if (pendingShortcut == 1) {
                Tag.create().setLevel2(R.integer.NRJLevelMiscLinks).setChapter(R.string.NRJClickChapterWall).sendClick("home")
                val intent = Intent(requireContext(), CardActivity::class.java)
                intent.putExtra("EXTRA_CARD", Card("radios", "", "", "http://players.brandaudio.example/live-metadata/player/img/player-files/brand/logos/mobile_2/Cards_radios.png", "http://players.brandaudio.example/live-metadata/player/img/player-files/brand/logos/mobile_2/Fullscreen_radios.png", false, "c40b1e"))
                pendingShortcut = -1
                ActivityCompat.startActivityForResult(requireActivity(), intent, 9999, null)

            }
        }
        if (arguments != null && requireArguments().containsKey("deeplink_key")) {
            val code = requireArguments().getString("deeplink_key")
            if (code != null) {
                pendingDeeplink = code
                requireArguments().putString("deeplink_key", "")// clean value
            }
            // When the argument is null, pendingDeeplink keeps its previous value; an entry that
            // was already cleared is skipped by this test.
            if (pendingDeeplink != "") {
                openCard(DeepLinkManager.redirectByDeepLink(pendingDeeplink), null)
            }

        }
        activityIndicator = view.findViewById(R.id.activityIndicator)
        if (!"brandallemagne".contains("brand")) {
            val progressDrawable = IndeterminateCircularProgressDrawable(requireContext());
            progressDrawable.setTint(BaseApplication.currentColor)
            (activityIndicator as ProgressBar).indeterminateDrawable = progressDrawable
        }


        // For a live radio with an open mixtape, an auto-promo tag is sent with the mixtape
        // radio's name.
        val currentRadio = NRJPlayer.getInstance().currentMedia
        if (currentRadio is WebRadios) {
            if (BaseApplication.mixtapes != null) {
                val mixtape = BaseApplication.getMixtapeForRadio(currentRadio)
                if (mixtape != null && !mixtape.isClosed) {
                    val radio = BaseApplication.getRadioById(mixtape.radioId)
                    if (radio != null) {
                        Tag.create().sendMixtapeAutoPromo(false, radio.name)
                    }
                }
            }
        }


        // The progress listener is removed in onDestroyView.
        NRJPlayer.getInstance().addOnProgressListener(this)
        NRJPlayer.getInstance().addOnPlayerConnectionListener(this)

        requireView().findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                seekBarTracking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seekBarTracking = false

                // The seek is sent once, when the finger lifts, using the bar's progress in
                // milliseconds.
                NRJPlayer.getInstance().seekTo(seekBar.progress)

            }
        })

        updateThemeColor(BaseApplication.currentColor)
        updateActivityIndicator()
        updatePlayerControls()
        // Live video is requested only when the has_live resource is true.
        if (resources.getBoolean(R.bool.has_live)) {
            loadLiveVideo()
        }


        // This may hide the banner when AppInfos is not loaded yet; the AppInfos response calls
        // loadMarketingBanner again.
        loadMarketingBanner()
        if (SharedUtils.getInstance(activity).hasMarketing()) {
            if (requireView().findViewById<WebView>(R.id.marketingBannerWebView) != null) {
                requireView().findViewById<RelativeLayout>(R.id.marketingBanner).setPadding(
                    0,
                    (requireActivity() as MainActivity).getStatusBarHeight(),
                    0, 0
                )
                // Same 640:220 ratio as loadMarketingBanner, but always from deviceSize.x with no
                // landscape swap.
                requireView().findViewById<WebView>(R.id.marketingBannerWebView).layoutParams.height = deviceSize.x * 220 / 640
            }

            if (requireView().findViewById<ImageButton>(R.id.marketingCloseButton) != null) {
                requireView().findViewById<ImageButton>(R.id.marketingCloseButton).setOnClickListener { dismissMarketing() }
            }
        }
        // The companion view sits in the activity's layout, so it is found through
        // requireActivity; its listener only logs events.
        requireActivity()
            .findViewById<AdCompanionView>(R.id.oblenoCompanionView).listener = CompanionViewListener()

        requireView().findViewById<ImageButton>(R.id.shareButton).setOnClickListener { onShareClick() }


        // The previous, next and HD views are optional, hence the safe calls.
        requireView().findViewById<ImageView>(R.id.homePlayerPrevious)?.setOnClickListener { onPreviousClick() }
        requireView().findViewById<ImageView>(R.id.homePlayerNext)?.setOnClickListener { onNextClick() }
        requireView().findViewById<FrameLayout>(R.id.homePlayerHDFramelayout)?.setOnClickListener { toggleQuality() }
        // AppInfos is requested last, once the adapters and listeners it uses exist.
        loadAppInfos()


    }

    /**
     * Adjusts the controls to the media type. A WebRadios shows favorite, next-hit, react and logo
     * with no seek toolbar; a Mixtape or PodcastEpisode shows the seek toolbar and hides those
     * buttons. Other media leaves the views unchanged apart from the play/pause controller and the
     * HD controls.
     */
    private fun updatePlayerControls() {
        val currentRadio = NRJPlayer.getInstance().currentMedia

        playPauseController?.setMedia(currentRadio)
        playPauseController?.refreshView()
        updateHdControls()
        if (currentRadio is WebRadios) {
            requireView().findViewById<View>(R.id.favoriteButtonRate).visibility = View.VISIBLE
            val radios = NRJPlayer.getInstance().currentMedia as WebRadios
            requireView().findViewById<View>(R.id.seekToolbar).visibility = View.GONE
            view?.findViewById<MediaRouteButton>(R.id.chromecastMediaRouteButton)?.visibility = View.VISIBLE
            val marginLayoutParams =
                (requireView().findViewById<ImageButton>(R.id.shareButton).layoutParams as ViewGroup.MarginLayoutParams)
            marginLayoutParams.marginEnd = 0

            val constraintSet = ConstraintSet()
            constraintSet.clone(requireView().findViewById<View>(R.id.homeConstraintLayout) as ConstraintLayout)
            // For radios the share button starts at the favorite button's end with no end margin;
            // the other branch clears this constraint.
            constraintSet.connect(R.id.shareButton, ConstraintSet.START, R.id.favoriteButtonRate, ConstraintSet.END)
            constraintSet.applyTo(requireView().findViewById<View>(R.id.homeConstraintLayout) as ConstraintLayout?)

            // The next-hit button shows only when the radio has a next hit; otherwise its listener
            // is removed as well.
            if (radios.hasNext()) {
                requireView().findViewById<View>(R.id.nextHitButton).visibility = View.VISIBLE
                requireView().findViewById<NextHitButton>(R.id.nextHitButton).setOnClickListener { v ->
                    onNextHitClick(
                        radios, v
                    )
                }

            } else {
                requireView().findViewById<View>(R.id.nextHitButton).visibility = View.GONE
                requireView().findViewById<View>(R.id.nextHitButton).setOnClickListener(null)
            }
            val playlist = MetadatasWorker.getPlaylistForRadioId(radios.radioId, NRJPlayer.getInstance().currentSlot)
            // Title, artist and the react button come from the playlist's current metadata; react
            // shows only with a non-empty reactUrl.
            if (playlist?.currentMetadata != null) {
                requireView().findViewById<TextView>(R.id.title).text = playlist.currentMetadata?.title
                requireView().findViewById<TextView>(R.id.artist).text = playlist.currentMetadata?.artistName
                if (!TextUtils.isEmpty(playlist.reactUrl)) {
                    requireView().findViewById<View>(R.id.reactButton).visibility = View.VISIBLE
                    requireView().findViewById<ReactButton>(R.id.reactButton).setOnClickListener { v ->
                        onReactClick(
                            playlist, v
                        )
                    }
                }

            }

            // Premium radios always show as favorite; other radios follow SharedUtils.isFavorite.
            if (radios.isPremium) {
                requireView().findViewById<ImageButton>(R.id.favoriteButtonRate).setImageResource(R.drawable.favoris_on)
            } else if (SharedUtils.getInstance(
                    BaseApplication.context

                ).isFavorite(radios)
            ) {
                requireView().findViewById<ImageButton>(R.id.favoriteButtonRate).setImageResource(R.drawable.favoris_on)

            } else {
                requireView().findViewById<ImageButton>(R.id.favoriteButtonRate).setImageResource(R.drawable.favoris_off)
            }


            requireView().findViewById<ImageButton>(R.id.favoriteButtonRate).setOnClickListener { v -> onFavoriteClick(v) }
            // In HD mode the HD logo is used when it is not empty, else the normal logo.
            val logoToDisplay: String?
            if (NRJPlayer.getInstance().isHD) logoToDisplay =
                if (radios.logoHD.length > 0) radios.logoHD else radios.logo else logoToDisplay = radios.logo

            PicassoUtils.with(BaseApplication.context).load(BaseApplication.getRadioPicsurl(logoToDisplay))
                .fit()
                .centerInside()
                .noPlaceholder()
                .into(
                    requireView().findViewById<View>(R.id.listeningHighlightRadioImageView) as ImageView
                )

            updateCoverArt()

        } else if (currentRadio is Mixtape || currentRadio is PodcastEpisode) {
            // Podcasts and mixtapes have no favorite, next-hit or react button, and their click
            // listeners are removed.
            requireView().findViewById<View>(R.id.favoriteButtonRate).visibility = View.GONE
            requireView().findViewById<View>(R.id.nextHitButton).visibility = View.GONE
            requireView().findViewById<View>(R.id.nextHitButton).setOnClickListener(null)
            requireView().findViewById<View>(R.id.reactButton).visibility = View.GONE
            requireView().findViewById<View>(R.id.reactButton).setOnClickListener(null)
            updateCoverArt()
            requireView().findViewById<View>(R.id.seekToolbar).visibility = View.VISIBLE

            val marginLayoutParams =
                (requireView().findViewById<ImageButton>(R.id.shareButton).layoutParams as ViewGroup.MarginLayoutParams)
            // The share button gets its end margin back here, since the radio branch sets it to 0.
            marginLayoutParams.marginEnd = resources.getDimension(R.dimen.share_button_margin_end).toInt()


            val constraintSet = ConstraintSet()
            constraintSet.clone(requireView().findViewById<View>(R.id.homeConstraintLayout) as ConstraintLayout)
            constraintSet.clear(R.id.shareButton, ConstraintSet.START)
            constraintSet.applyTo(requireView().findViewById<View>(R.id.homeConstraintLayout) as ConstraintLayout?)

            if (currentRadio is Mixtape) {
                val mixtape = currentRadio
                // The jacket shows the cover of the song at position 0; when that is null the
                // mixtape picture is used.
                val mixtapeCurrentSong = mixtape.getCurrentSong(0)
                val cover: String? = mixtapeCurrentSong?.cover
                if (cover == null) {
                    PicassoUtils.with(BaseApplication.context).load(mixtape.picture).fit()
                        .into(
                            requireView().findViewById<View>(R.id.jacket) as ImageView
                        )
                } else {
                    val song = Uri.fromFile(File(cover))
                    PicassoUtils.with(
                        BaseApplication.context
                    ).load(song).fit()
                        .into(requireView().findViewById<View>(R.id.jacket) as ImageView)
                }

                // Both loads target the same ImageView; Picasso cancels an earlier request for a
                // target when a new one starts, so the radio logo wins when the radio is found.
                PicassoUtils.with(BaseApplication.context).load(mixtape.picture).fit().centerInside()
                    .noPlaceholder()
                    .into(
                        requireView().findViewById<View>(R.id.listeningHighlightRadioImageView) as ImageView
                    )
                val radio = BaseApplication.getRadioById(mixtape.radioId)
                if (radio != null) {
                    PicassoUtils.with(BaseApplication.context)
                        .load(BaseApplication.getRadioPicsurl(radio.logo)).fit().centerInside()
                        .noPlaceholder()

                        .into(
                            requireView().findViewById<View>(R.id.listeningHighlightRadioImageView) as ImageView
                        )
                }

                view?.findViewById<MediaRouteButton>(R.id.chromecastMediaRouteButton)?.visibility = View.INVISIBLE

                // Title starts as the mixtape title and is replaced by the song title when a song
                // is found at the current position, given in whole seconds.
                val currentSong = mixtape.getCurrentSong(NRJPlayer.getInstance().currentPosition / 1000)
                requireView().findViewById<TextView>(R.id.title).text = mixtape.title
                if (currentSong != null) {
                    requireView().findViewById<TextView>(R.id.artist).text = currentSong.artist

                    requireView().findViewById<TextView>(R.id.title).text = currentSong.title
                }
                // Stored so onProgressChanged redraws only when the song changes.
                this.currentSong = currentSong
            } else if (currentRadio is PodcastEpisode) {
                // Podcasts use a built-in podcast logo; the title is the episode and the artist
                // line the podcast title.
                requireView().findViewById<ImageView>(R.id.listeningHighlightRadioImageView).setImageResource(R.drawable.ic_logo_podcast)
                view?.findViewById<MediaRouteButton>(R.id.chromecastMediaRouteButton)?.visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.title).text = currentRadio.title
                requireView().findViewById<TextView>(R.id.artist).text = currentRadio.podcast?.title


            }

        }

    }


    /**
     * Sends a click tag with the current metadata title, or "unknown" without one, then asks the
     * player for the next hit.
     */
    private fun onNextHitClick(currentRadio: WebRadios, view: View) {
        val metadata = NRJPlayer.getInstance().currentMetaData
        Tag.create().setLevel2(R.integer.NRJLevelWall).setChapter(R.string.NRJClickActionNextSong).setSubChapter(currentRadio.name)
            .sendClick(if (metadata != null) metadata.title else "unknown")
        NRJPlayer.getInstance().next()
    }

    /**
     * Only non-premium live radios can be toggled; premium radios always show as favorite and
     * ignore the tap.
     */
    private fun onFavoriteClick(view: View) {
        if (NRJPlayer.getInstance().currentMedia !is WebRadios) return
        val currentRadio = NRJPlayer.getInstance().currentMedia as WebRadios

        if (currentRadio.isPremium) return
        // Removing a favorite needs confirmation; adding one does not. In both cases the icon is
        // changed before toggleFavorite runs.
        if (SharedUtils.getInstance(context).isFavorite(currentRadio)) {
            val builder = MaterialDialog.Builder(requireContext())
                .title(R.string.confirm_remove_fav_title)
                .content(requireContext().getString(R.string.confirm_remove_fav, currentRadio.name))
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .onPositive { dialog, which ->
                    Tag.create().setLevel2(R.integer.NRJLevelMiscLinks).setChapter(R.string.NRJClickChapterFavoriteRemove).setSubChapter("home")
                        .sendClick(currentRadio.name)
                    requireView().findViewById<ImageButton>(R.id.favoriteButtonRate)
                        .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.favoris_off))
                    toggleFavorite(currentRadio)
                }
            // Exceptions thrown while showing the confirmation dialog are ignored.
            try {
                builder.show()
            } catch (ex: java.lang.Exception) {
            }

        } else {
            Tag.create().setLevel2(R.integer.NRJLevelMiscLinks).setChapter(R.string.NRJClickChapterFavoriteAdd).setSubChapter("home").sendClick(currentRadio.name)
            requireView().findViewById<ImageButton>(R.id.favoriteButtonRate).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.favoris_on))
            toggleFavorite(currentRadio)
        }
    }

    /**
     * Opens ReactActivity with the playlist's react URL in EXTRA_URL.
     */
    private fun onReactClick(playlist: Playlist, view: View) {
        val intent = Intent(activity, ReactActivity::class.java)
        intent.putExtra("EXTRA_URL", playlist.reactUrl)
        requireActivity().startActivity(intent)
    }

    /**
     * HD views are hidden only when AppInfos is loaded and has no HD; with AppInfos missing they
     * stay visible. They are enabled only for a WebRadios with HD, where the checkbox mirrors the
     * stored quality: NORMAL unchecks, HIGH checks.
     */
    private fun updateHdControls() {
        if (BaseApplication.infos != null && !BaseApplication.infos!!.hasHd) {
            SharedUtils.getInstance(context).checkHDTip()
            view?.findViewById<FrameLayout>(R.id.homePlayerHDFramelayout)?.visibility = View.INVISIBLE
            view?.findViewById<CheckBox>(R.id.homePlayerHDCheckbox)?.visibility = View.INVISIBLE
        } else {
            view?.findViewById<FrameLayout>(R.id.homePlayerHDFramelayout)?.visibility = View.VISIBLE
            view?.findViewById<CheckBox>(R.id.homePlayerHDCheckbox)?.visibility = View.VISIBLE
        }

        val currentRadio = NRJPlayer.getInstance().currentMedia
        if (currentRadio is WebRadios && currentRadio.hasHD()) {
            view?.findViewById<FrameLayout>(R.id.homePlayerHDFramelayout)?.isEnabled = true
            view?.findViewById<CheckBox>(R.id.homePlayerHDCheckbox)?.isEnabled = true
            val quality = SharedUtils.getInstance(
                BaseApplication.context
            ).listeningQuality
            if (quality == SharedUtils.NORMAL) {
                view?.findViewById<CheckBox>(R.id.homePlayerHDCheckbox)?.isChecked = false


            } else if (quality == SharedUtils.HIGH) {
                view?.findViewById<CheckBox>(R.id.homePlayerHDCheckbox)?.isChecked = true

            }
        } else {
            view?.findViewById<FrameLayout>(R.id.homePlayerHDFramelayout)?.isEnabled = false
            view?.findViewById<CheckBox>(R.id.homePlayerHDCheckbox)?.isChecked = false
            view?.findViewById<CheckBox>(R.id.homePlayerHDCheckbox)?.isEnabled = false
        }
    }

    /**
     * Shows the network error overlay, hides the play button and disables previous and next;
     * hideConnectionError undoes each step.
     */
    private fun showConnectionError() {
        view?.findViewById<LinearLayout>(R.id.coverErrorNetwork)?.visibility = View.VISIBLE
        view?.findViewById<FrameLayout>(R.id.errorLoaderLayout)?.visibility = View.VISIBLE
        view?.findViewById<ImageButton>(R.id.playButton)?.visibility = View.GONE
        view?.findViewById<ImageView>(R.id.homePlayerPrevious)?.isEnabled = false
        view?.findViewById<ImageView>(R.id.homePlayerNext)?.isEnabled = false
    }

    private fun hideConnectionError() {
        view?.findViewById<LinearLayout>(R.id.coverErrorNetwork)?.visibility = View.GONE
        view?.findViewById<FrameLayout>(R.id.errorLoaderLayout)?.visibility = View.GONE
        view?.findViewById<ImageButton>(R.id.playButton)?.visibility = View.VISIBLE
        view?.findViewById<ImageView>(R.id.homePlayerPrevious)?.isEnabled = true
        view?.findViewById<ImageView>(R.id.homePlayerNext)?.isEnabled = true
    }

    /**
     * Dispatches on the card action: live, alarm, podcast detail, single video, web page, error or
     * generic card screen.
     */
    private fun openCard(card: Card, views: Array<Pair<View, String>>?) {
        when (card.action) {
            // Before the live start, MainActivity's live screen opens; from the start onwards, the
            // live stream plays in NRJVideoActivity and the audio player stops. Nothing happens
            // when no live video is stored.
            Card.Action.LIVE -> {
                BaseApplication.liveVideo?.let {
                    Tag.create().sendLiveAutoPromo(true, it.name)
                    val promoShowLiveBadge = DateUtils.liveDateFormat.parse(it.promoStartDateString)
                    val showBadge = DateUtils.liveDateFormat.parse(it.startDateString)
                    val now = Date()
                    if (promoShowLiveBadge!!.before(now) && showBadge!!.after(now)) {
                        // live not started yet
                        (activity as MainActivity).goToLive()
                    } else {
                        val intent = NRJVideoActivity.newIntent(
                            context,
                            it.getUrlString(),
                            Video(0, 0, it.name, it.claim, 0, "", "", it.urlString, "", it.dmp)
                        )
                        intent.putExtra("IS_HEADER", false)
                        intent.putExtra("IS_LIVE", true)
                        startActivityForResult(intent, 787)
                        NRJPlayer.getInstance().stop()
                    }
                }
            }
            Card.Action.ALARM -> {
                (activity as MainActivity).goToAlarmFragment()
            }
            // Example: type "podcasts_foo/episodeId/42" gives episodeId 42 and type
            // "podcasts_foo", so the link is mts_podcast_base_url + "foo.json". Without
            // "/episodeId/" no episode id is passed.
            Card.Action.PODCASTDETAIL -> {
                val intent = Intent(activity, PodcastEpisodesListActivity::class.java)
                val podcast = Podcast()
                var type = card.type
                var episodeId: Int
                if (card.type.contains("/episodeId/")) {
                    episodeId = card.type.substring(card.type.indexOf("/episodeId/"), card.type.length)
                        .replace("/episodeId/", "").toInt()
                    type = card.type.substring(0, card.type.indexOf("/episodeId/"))
                } else {
                    episodeId = -1
                }
                podcast.link = getString(R.string.mts_podcast_base_url) + type.toLowerCase().replace("podcasts_", "") + ".json"
                if (episodeId != -1) {
                    intent.putExtra("EPISODE_ID_TO_PLAY", episodeId)
                }
                intent.putExtra("PODCAST_EXTRA", podcast)
                requireActivity().startActivityForResult(intent, 23245)
            }
            // Example: type "one_video_123" gives videoId 123, and the request path is
            // nrj_videos_url + "api/" + video_end_url with ".json" replaced by "_123.json". Errors
            // are only logged.
            Card.Action.ONE_VIDEO -> {
                val videoService = ServiceBuilder.create(MTSAPI::class.java)
                    .build(BaseApplication.context!!.getString(R.string.nrj_videos_url))
                val videoIdString = card.type.replace("one_video_", "")
                if (videoIdString.length > 0) {
                    try {
                        val videoId = videoIdString.toInt()
                        val call = videoService.getVideoById(
                            BaseApplication.context!!.getString(R.string.nrj_videos_url) + "api/" + BaseApplication.context?.getString(
                                R.string.video_end_url
                            )?.replace(".json", "_" + videoId + ".json")
                        )
                        val video = call.getApiResult()
                        if (video != null) {
                            val intent = NRJVideoActivity.newIntent(context, video.url, video)
                            intent.putExtra("IS_HEADER", false)
                            intent.putExtra("IS_LIVE", false)
                            // Logged-out users go through login first; LoginGatedVideoStarter
                            // starts the video only if they are logged in afterwards.
                            if (!SharedUtils.getInstance(context).isLoggedIn) {
                                NRJAuth.login(requireActivity() as AppCompatActivity, LoginGatedVideoStarter(video, this, intent))
                            } else if (video.title != null) {
                                startActivityForResult(intent, 787)
                                NRJPlayer.getInstance().stop()
                            }
                        }
                    } catch (e: Exception) {
                        Log.d("DevLog", "" + e.message)
                    }
                }
            }
            // Web cards open in a Custom Tab whose toolbar uses the app's default color.
            Card.Action.WEBVIEW -> {
                val colorInt = BaseApplication.defaultColor
                val defaultColors = CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(colorInt)
                    .build()
                val builder = CustomTabsIntent.Builder()
                    .setDefaultColorSchemeParams(defaultColors)
                    .setShowTitle(true)
                val customTabsIntent = builder.build()
                customTabsIntent.launchUrl(requireContext(), Uri.parse(card.url))
            }
            // Error cards do nothing.
            Card.Action.ERROR -> {
            }
            else -> {
                // Any other action opens CardActivity, with a shared-element transition when views
                // were given.
                val intent = Intent(requireContext(), CardActivity::class.java)
                intent.putExtra("EXTRA_CARD", card)
                if (views != null) {
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        requireActivity(),
                        *views
                    )
                    ActivityCompat.startActivityForResult(requireActivity(), intent, 9999, options.toBundle())
                } else {
                    ActivityCompat.startActivityForResult(requireActivity(), intent, 9999, null)
                }
            }
        }
    }

    /**
     * Sends the impression tag, marks marketing as seen for the process, then fades the banner in
     * over 500 ms when it is not yet VISIBLE and marketing is still allowed.
     */
    private fun showMarketingBanner(animate: Boolean) {
        if (BaseApplication.infos != null) {
            Tag.create().sendMarketingAutoPromo(false, if (BaseApplication.infos != null) BaseApplication.infos!!.marketingLabel else null)
        }
        if (activity == null) return
        BaseApplication.hasSeenMarketing = true
        val marketingBanner = requireView().findViewById<View>(R.id.marketingBanner) as RelativeLayout

        if (marketingBanner.visibility != View.VISIBLE && SharedUtils.getInstance(activity).hasMarketing()) {
            marketingBanner.animate().alpha(1f).setInterpolator(AccelerateDecelerateInterpolator()).setDuration(500).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    if (activity == null) return
                    (if (activity is MainActivity) (activity as MainActivity).supportActionBar else null)?.hide()
                    // Alpha is reset to 0 before the banner becomes visible, so the fade runs from
                    // transparent; the action bar is hidden while it shows.
                    requireView().findViewById<RelativeLayout>(R.id.marketingBanner).alpha = 0f
                    requireView().findViewById<RelativeLayout>(R.id.marketingBanner).visibility = View.VISIBLE
                    // With animate true, which is the only value passed in, the remaining
                    // marketing count in SharedUtils is decreased.
                    if (animate) {
                        SharedUtils.getInstance((requireContext())).decreaseMarketing()
                    }

                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    if (activity == null) return
                    // The banner hides itself 10,000 ms after the fade-in ends.
                    requireView().findViewById<RelativeLayout>(R.id.marketingBanner).postDelayed({ hideMarketingBanner() }, 10000)
                }
            }).start()
        }
    }

    private fun onPlayerIdle() {

    }

    override fun registerBus(): Boolean {
        return true
    }

    /**
     * The custom form carries the radio name, podcast title or mixtape title; the custom criteria
     * carries the last radio listened from suggestions.
     */
    private fun sendPlayerScreenTag() {
        val tag = Tag.create().setLevel2(R.integer.NRJLevelHome).setPage(R.string.NRJPagePlayer)
        val currentMedia = NRJPlayer.getInstance().currentMedia
        if (currentMedia is WebRadios) {
            tag.setCustomForm(1, currentMedia.name)
        } else if (currentMedia is PodcastEpisode) {
            val podcast = currentMedia.podcast
            tag.setCustomForm(1, podcast?.title)
        } else if (currentMedia is Mixtape) {
            tag.setCustomForm(1, currentMedia.title)
        }
        if (BaseApplication.lastListenedFromSuggestionRadio != null) {
            val last = BaseApplication.lastListenedFromSuggestionRadio
            tag.setCustomCriteria(last?.name)
        }
        tag.send()
        ADBMobileService.getmInstance().setScreenName("A l'écoute")


    }

    /**
     * Same transparent, untitled action bar with a tinted burger icon as onViewCreated sets up.
     */
    private fun setupActionBar() {

        actionBar = (requireActivity() as AppCompatActivity).supportActionBar
        if (actionBar != null) {
            actionBar!!.title = ""
            actionBar!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val homeAsUpIndicator = ContextCompat.getDrawable(
                requireContext(), R.drawable.ic_burger
            )

            if (homeAsUpIndicator != null) {
                DrawableCompat.setTint(
                    homeAsUpIndicator, ContextCompat.getColor(
                        requireContext(), R.color.menu_background
                    )
                )
                actionBar!!.setHomeAsUpIndicator(homeAsUpIndicator)
            }
        }
    }

    /**
     * Plays the discard animation over 300 ms, then sets the banner's alpha to 0, hides it and
     * shows the action bar. A NullPointerException during setup is ignored.
     */
    private fun hideMarketingBanner() {
        if (activity == null) return
        val hideAnimation: Animation
        // Only a fully shown banner is hidden; at alpha 0 or during the fade-in this does nothing.
        if (requireView().findViewById<RelativeLayout>(
                R.id.marketingBanner
            ).alpha == 1f
        ) {
            try {
                hideAnimation = AnimationUtils.loadAnimation(activity, R.anim.discard)
                hideAnimation.duration = 300
                hideAnimation.interpolator = AccelerateDecelerateInterpolator()
                hideAnimation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}

                    override fun onAnimationEnd(animation: Animation) {
                        if (activity == null) return
                        requireView().findViewById<RelativeLayout>(
                            R.id.marketingBanner
                        ).alpha = 0f
                        requireView().findViewById<RelativeLayout>(
                            R.id.marketingBanner
                        ).visibility = View.GONE

                        val mainActivity = if (activity is MainActivity) {
                            activity as MainActivity
                        } else {
                            null
                        }
                        if (mainActivity != null) {
                            mainActivity.supportActionBar?.show()
                        }
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
                requireView().findViewById<RelativeLayout>(
                    R.id.marketingBanner
                ).startAnimation(
                    hideAnimation
                )
            } catch (e: NullPointerException) {
            }

        }
    }

    /**
     * With a connected Waze SDK, Waze opens and the bar is told it is connected; otherwise the
     * player connects if needed.
     */
    fun openWaze() {
        if (NRJPlayer.getInstance().wazeAudioSdk != null && NRJPlayer.getInstance().wazeAudioSdk.isConnected) {
            NRJPlayer.getInstance().wazeAudioSdk.openWaze()
            requireView().findViewById<WazeNavigationBar>(R.id.wazeNavigationBar).onConnected()
        } else {
            NRJPlayer.getInstance().connectToWazeIfNeeded()
        }
    }

    /**
     * Shows or hides the Waze bar and shifts the content below it. In landscape the layout uses
     * ConstraintLayout parameters; in portrait it uses FrameLayout parameters.
     */
    fun showWazeNavBar(enable: Boolean) {
        if (enable) {
            requireView().findViewById<WazeNavigationBar>(R.id.wazeNavigationBar).visibility = View.VISIBLE
            // Example with a 63 px status bar, 16 px distance_to_top and a 120 px bar: the scroll
            // view's top margin becomes 63 + 16 + 120 = 199 px.
            if (!resources.getBoolean(R.bool.is_port)) {
                (requireView().findViewById<WazeNavigationBar>(
                    R.id.wazeNavigationBar
                ).layoutParams as ConstraintLayout.LayoutParams).setMargins(
                    0, resources.getDimension(R.dimen.distance_to_top).toInt(), 0, 0
                )
                ((
                        requireView().findViewById<NestedScrollView>(
                            R.id.homeScrollView
                        ).layoutParams as ConstraintLayout.LayoutParams
                        ))
                    .setMargins(
                        0,
                        (requireActivity() as MainActivity).getStatusBarHeight() +
                                resources.getDimension(R.dimen.distance_to_top).toInt()
                                + requireView().findViewById<WazeNavigationBar>(R.id.wazeNavigationBar).height,
                        0,
                        0
                    )
                (requireView().findViewById<ImageView>(
                    R.id.listeningHighlightRadioImageView
                ).layoutParams as ConstraintLayout.LayoutParams).setMargins(
                    0,
                    (requireActivity() as MainActivity).getStatusBarHeight() + (resources.getDimension(R.dimen.menu_header_height).toInt() * 2) +
                            requireView().findViewById<WazeNavigationBar>(R.id.wazeNavigationBar).height,
                    0, 0
                )
            } else {
                (requireView().findViewById<WazeNavigationBar>(R.id.wazeNavigationBar).layoutParams as FrameLayout.LayoutParams).setMargins(
                    0, resources.getDimension(R.dimen.distance_to_top).toInt(), 0, 0
                )
                ((requireView().findViewById<NestedScrollView>(R.id.homeScrollView).layoutParams as FrameLayout.LayoutParams))
                    .setMargins(
                        0,
                        (requireActivity() as MainActivity).getStatusBarHeight() +
                                resources.getDimension(R.dimen.distance_to_top).toInt() + requireView().findViewById<WazeNavigationBar>(R.id.wazeNavigationBar).height,
                        0,
                        0
                    )

            }
        } else {
            // Hiding resets the scroll margin to 0; in landscape the highlight image keeps one
            // menu header height of top margin.
            requireView().findViewById<WazeNavigationBar>(R.id.wazeNavigationBar).visibility = View.GONE
            if (!resources.getBoolean(R.bool.is_port)) {
                if (resources.getBoolean(R.bool.is_tablet)) {
                    (requireView().findViewById<NestedScrollView>(R.id.homeScrollView).layoutParams as ConstraintLayout.LayoutParams).setMargins(
                        0, 0, 0, 0
                    )
                    (requireView().findViewById<ImageView>(R.id.listeningHighlightRadioImageView).layoutParams as ConstraintLayout.LayoutParams)
                        .setMargins(
                            0,
                            (resources.getDimension(R.dimen.menu_header_height).toInt()),
                            0,
                            0
                        )
                } else {
                    (requireView().findViewById<NestedScrollView>(R.id.homeScrollView).layoutParams as ConstraintLayout.LayoutParams).setMargins(
                        0, 0, 0, 0
                    )
                    (requireView().findViewById<ImageView>(R.id.listeningHighlightRadioImageView).layoutParams as ConstraintLayout.LayoutParams)
                        .setMargins(
                            0,
                            (resources.getDimension(R.dimen.menu_header_height).toInt()),
                            0,
                            0
                        )
                }
            } else {
                requireView().findViewById<WazeNavigationBar>(R.id.wazeNavigationBar).visibility = View.GONE
                (requireView().findViewById<NestedScrollView>(R.id.homeScrollView).layoutParams as FrameLayout.LayoutParams).setMargins(
                    0, 0, 0, 0
                )
            }

        }
    }



    /**
     * Login callback for the marketing scheme links: shows an error dialog only when the user is
     * logged in, with game content when SharedUtils.isGame is true; show failures are ignored.
     */
    private class MarketingErrorDialog(private val fragment: HomeFragment) : (Boolean?) -> Unit {
        override fun invoke(isBlockByClosedSession: Boolean?) = showMarketingError(isBlockByClosedSession)

        private fun showMarketingError(isBlockByClosedSession: Boolean?) {
            if (SharedUtils.getInstance(BaseApplication.getContext()).isLoggedIn) {
                MaterialDialog.Builder(fragment.requireContext())
                    .title(R.string.error_marketing_title)
                    .content(
                        if (SharedUtils.getInstance(fragment.activity).isGame)
                            R.string.error_marketing_content_game
                        else
                            R.string.error_marketing_content
                    )
                    .positiveText(android.R.string.ok)
                    .run {
                        try {
                            show()
                        } catch (e: Exception) {
                            // Failures while showing the dialog are ignored
                        }
                    }
            }
        }
    }

    /**
     * Login callback for the next button: skips only when the user is logged in after the login
     * flow.
     */
    private object SkipNextListener : (Boolean?) -> Unit {
        override fun invoke(isBlockByClosedSession: Boolean?) = skipToNextTrack(isBlockByClosedSession)

        private fun skipToNextTrack(isBlockByClosedSession: Boolean?) {
            if (SharedUtils.getInstance(BaseApplication.getContext()).isLoggedIn) {
                NRJPlayer.getInstance().skipToNext()
            }
        }
    }

    /**
     * Login callback for the previous button: skips back only when the user is logged in after the
     * login flow.
     */
    private object SkipPreviousListener : (Boolean?) -> Unit {
        override fun invoke(isBlockByClosedSession: Boolean?) = skipToPreviousTrack(isBlockByClosedSession)

        private fun skipToPreviousTrack(isBlockByClosedSession: Boolean?) {
            if (SharedUtils.getInstance(BaseApplication.getContext()).isLoggedIn) {
                NRJPlayer.getInstance().skipToPrevious()
            }
        }
    }

    /**
     * Login callback for single-video cards: starts the prepared intent from the fragment only if
     * the user is now logged in and the video has a title.
     */
    private class LoginGatedVideoStarter(private val video: Video, private val fragment: HomeFragment, private val intent: Intent) : (Boolean?) -> Unit {
        override fun invoke(isBlockByClosedSession: Boolean?) = startVideoActivity(isBlockByClosedSession)

        private fun startVideoActivity(isBlockByClosedSession: Boolean?) {
            if (SharedUtils.getInstance(BaseApplication.getContext()).isLoggedIn && video.title != null) {
                // 787 is the request code of the video screen
                fragment.startActivityForResult(intent, 787)

                //stop the player while watching video
                NRJPlayer.getInstance().stop()
            }
        }
    }

    /**
     * Arguments are read once in onViewCreated and then overwritten.
     */
    companion object {


        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment HomeFragment.
         */
        fun newInstance(
            shortcutCode: Int?,
            deeplinkCode: String?
        ): HomeFragment {
            val fragment = HomeFragment()
            val args = Bundle()

            // Keys are written only for non-null codes, so onViewCreated's containsKey checks see
            // only the codes that were passed.
            if (shortcutCode != null) {
                args.putInt("shortcut_key", shortcutCode)
            }
            if (deeplinkCode != null) {
                args.putString("deeplink_key", deeplinkCode)
            }
            fragment.arguments = args

            return fragment
        }
    }

}
