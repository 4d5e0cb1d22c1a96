/*
 * Shows the user's saved radios as a list, or as a two-column grid on tablets, and rebuilds that
 * list from the stored favorite ids when the view is created, on resume and on each
 * FavoriteChangeEvent. Tapping a row plays that radio with the other favorites as its playlist,
 * asking for a login first when a restricted menu requires it. The toggle action either adds a
 * favorite or, after a confirmation dialog, removes it. Otto events for favorites, playing state
 * and playlist are moved onto the UI thread and then refresh the adapter.
 */
package fr.synonia.nrj.fragments

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.otto.Subscribe

import fr.synonia.auth.api.NRJAuth
import fr.synonia.nrj.BaseApplication
import fr.synonia.nrj.R
import fr.synonia.nrj.abstracts.AbstractFragment
import fr.synonia.nrj.activities.WallGenreActivity
import fr.synonia.nrj.adapters.FavoritesAdapter
import fr.synonia.nrj.analytics.ADBMobileService
import fr.synonia.nrj.analytics.Tag
import fr.synonia.nrj.models.Favorite
import fr.synonia.nrj.models.WebRadios
import fr.synonia.nrj.models.events.FavoriteChangeEvent
import fr.synonia.nrj.models.events.PlayingStateChangeEvent
import fr.synonia.nrj.models.events.PlaylistChangedEvent
import fr.synonia.nrj.models.events.TipsEvent
import fr.synonia.nrj.player.NRJPlayer
import fr.synonia.nrj.services.player.MetadatasWorker
import fr.synonia.nrj.utils.AdsUtils
import fr.synonia.nrj.utils.SharedUtils

class FavoritesFragment : AbstractFragment() {

    /**
     * Assigned in onViewCreated; onResume and the event refreshers use it, so reaching them before
     * the view exists throws UninitializedPropertyAccessException.
     */
    private lateinit var favoritesAdapter: FavoritesAdapter
    /**
     * Declared val and only cleared and refilled in place, so the reference given to the adapter
     * stays the same object.
     */
    private val favorites: ArrayList<Favorite> = ArrayList()
    /**
     * Maps radioId to false for each loaded favorite; reloadFavorites only adds or overwrites
     * entries, and the whole map goes to MetadatasWorker for subscribe and unsubscribe.
     */
    private var suggestionSubscriptions: HashMap<Int, Boolean> = HashMap()
    /**
     * These getters look the view up again on every access through requireView, so they throw
     * IllegalStateException whenever the fragment has no view.
     */
    private val favoritePlaceholder: View get() = requireView().findViewById(R.id.favoritePlaceholder)
    private val favoritesRecyclerView: RecyclerView get() = requireView().findViewById(R.id.favoritesRecyclerView)
    private val banner: ViewGroup get() = requireView().findViewById(R.id.banner)


    companion object {
        fun newInstance() = FavoritesFragment().apply {
            arguments = Bundle()
        }
    }

    /**
     * Premium radios and a missing app info object skip the login gate and play at once.
     * Otherwise, with a restricted thematic menu and no logged-in user, playback waits for the
     * login callback. The playlist is rebuilt from the stored ids, and ids with no known radio are
     * dropped: ids ["3","7"] with no radio 7 give [radio 3].
     */
    private fun playWebRadio(favorite: Favorite) {
        val radio = favorite.webradio
        if (!radio.isPremium && BaseApplication.getInfos() != null) {
            if (BaseApplication.getInfos()!!.hasThematicRestrictedMenu() && !SharedUtils.getInstance(activity).isLoggedIn) {
                // The success flag is ignored; playback depends only on the stored login state
                // read through the application context.
                NRJAuth.login(activity as AppCompatActivity) { success ->
                    if (SharedUtils.getInstance(BaseApplication.getContext()).isLoggedIn) {
                        val favoritesIdList = SharedUtils.getInstance(activity).favorites
                        val webRadios = ArrayList<WebRadios>()
                        for (favoriteId in favoritesIdList) {
                            val webRadioFromFav = BaseApplication.getRadioById(Integer.valueOf(favoriteId))
                            if (webRadioFromFav != null) webRadios.add(webRadioFromFav)
                        }
                        NRJPlayer.getInstance().play(radio, webRadios, false)
                    }
                }
                // Stops the unconditional play below from starting while the login is still
                // pending.
                return
            }
        }
        val favoritesIdList = SharedUtils.getInstance(activity).favorites
        val webRadios = ArrayList<WebRadios>()
        for (favoriteId in favoritesIdList) {
            val webRadioFromFav = BaseApplication.getRadioById(Integer.valueOf(favoriteId))
            if (webRadioFromFav != null) webRadios.add(webRadioFromFav)
        }
        NRJPlayer.getInstance().play(radio, webRadios, false)
    }


    private fun updatePlaceholder() {
        val size = favorites.size
        if(size == 0){
            favoritePlaceholder.visibility = View.VISIBLE
        } else {
            favoritePlaceholder.visibility = View.GONE
        }
    }

    /**
     * Premium radios are ignored. An existing favorite needs confirmation before removal. A new
     * one is stored and the local list is left unchanged; it is rebuilt by reloadFavorites on
     * FavoriteChangeEvent or onResume.
     */
    private fun toggleFavorite(favorite: Favorite) {
        val radio = favorite.webradio
        if (radio.isPremium) return
        if (SharedUtils.getInstance(activity).isFavorite(favorite.webradio)) {
            // Confirmation de la suppression ?
            val builder = MaterialDialog.Builder(requireContext())
            builder.title(R.string.confirm_remove_fav_title)
                    .content(getString(R.string.confirm_remove_fav, favorite.webradio.name))
                    .positiveText(R.string.confirm)
                    .negativeText(R.string.cancel)
                    .onPositive { dialog, which ->
                    Tag.create()
                            .setLevel2(R.integer.NRJLevelMiscLinks)
                            .setChapter(R.string.NRJClickChapterFavoriteRemove)
                            .setSubChapter("favorite")
                            .sendClick(favorite.webradio.name)
                    // The result of SharedUtils.toggleFavorite picks the path: true removes the
                    // favorite from storage and from this list at once, false removes it only
                    // after a login leaves a logged-in user.
                    if (SharedUtils.getInstance(activity).toggleFavorite(favorite.webradio)) {
                        SharedUtils.getInstance(activity).removeFavorite(favorite.webradio)
                        favorites.remove(favorite)
                        updatePlaceholder()
                        favoritesAdapter.notifyDataSetChanged()
                    } else {
                        NRJAuth.login(activity as AppCompatActivity) { success ->
                            if (SharedUtils.getInstance(BaseApplication.getContext()).isLoggedIn) {
                                    // The removal click is tagged again here because this path
                                    // runs after the login, not straight after confirmation.
                                    Tag.create()
                                            .setLevel2(R.integer.NRJLevelMiscLinks)
                                            .setChapter(R.string.NRJClickChapterFavoriteRemove)
                                            .setSubChapter("favorite")
                                            .sendClick(favorite.webradio.name)

                                    SharedUtils.getInstance(activity).removeFavorite(favorite.webradio)
                                    favorites.remove(favorite)
                                    updatePlaceholder()
                                    favoritesAdapter.notifyDataSetChanged()
                                }
                            }
                        }
                }.apply {
                    // Any exception thrown while showing the dialog is swallowed, so no dialog
                    // appears and nothing is removed.
                    try{
                        show()
                    } catch (ignored: Exception){}
                }
        } else {
            Tag.create()
                    .setLevel2(R.integer.NRJLevelMiscLinks)
                    .setChapter(R.string.NRJClickChapterFavoriteAdd)
                    .setSubChapter("favorite")
                    .sendClick(favorite.webradio.name)

            SharedUtils.getInstance(activity).addFavorite(favorite.webradio)

            updatePlaceholder()
            favoritesAdapter.notifyDataSetChanged()
        }
    }

    private fun setGridLayout() {
        // Two columns, used only when the is_tablet resource is true.
        favoritesRecyclerView.layoutManager = GridLayoutManager(requireContext(), 2)
    }

    private fun setLinearLayout() {
        favoritesRecyclerView.layoutManager = LinearLayoutManager(requireContext())
    }

    /**
     * Each bus handler moves its refresh onto the UI thread; requireActivity throws
     * IllegalStateException if an event arrives while the fragment is detached.
     */
    @Subscribe
    fun onFavoriteChangeEvent(event: FavoriteChangeEvent) {
        requireActivity().runOnUiThread { refreshOnFavoriteChange(this) }
    }

    @Subscribe
    fun onPlayingStateChangeEvent(event: PlayingStateChangeEvent) {
        requireActivity().runOnUiThread { refreshOnPlayingStateChange(this) }
    }

    @Subscribe
    fun onPlaylistChangedEvent(event: PlaylistChangedEvent) {
        requireActivity().runOnUiThread { refreshOnPlaylistChange(this) }
    }

    /**
     * Only a favorite change rebuilds the list; the playing-state and playlist refreshers below
     * keep the same items and only rebind the rows.
     */
    private fun refreshOnFavoriteChange(fragment: FavoritesFragment) {
        fragment.reloadFavorites()
        fragment.favoritesAdapter.notifyDataSetChanged()
    }

    private fun refreshOnPlayingStateChange(fragment: FavoritesFragment) {
        fragment.favoritesAdapter.notifyDataSetChanged()
    }

    private fun refreshOnPlaylistChange(fragment: FavoritesFragment) {
        fragment.favoritesAdapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets onCreateOptionsMenu below contribute the wall menu.
        setHasOptionsMenu(true)
        ADBMobileService
                .getmInstance()
                .setScreenName("Favoris")

        Tag.create()
        .setLevel2(R.integer.NRJLevelHome)
                .setPage(R.string.NRJPageFavorite)
                .send()
    }

    override fun registerBus(): Boolean {
        return true
    }

    override fun getLayoutId() = R.layout.fragment_favorites_page

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        reloadFavorites()
        // reloadFavorites runs first so the adapter is built over a filled list; the two lambdas
        // send row taps to playWebRadio and toggle taps to toggleFavorite.
        favoritesAdapter = FavoritesAdapter(favorites, { favorite -> playWebRadio(favorite) }, { favorite -> toggleFavorite(favorite) })
        if (resources.getBoolean(R.bool.is_tablet)) {
            setGridLayout()
        } else {
            setLinearLayout()
        }
        favoritesRecyclerView.adapter = favoritesAdapter
    }

    override fun onResume() {
        super.onResume()
        AdsUtils.initAd(activity, banner, getString(R.string.banner_favorite))
        FirebaseCrashlytics.getInstance().log(FavoritesFragment::class.java.simpleName)
        // Reloads on each resume so favorites changed on other screens appear here.
        reloadFavorites()
        favoritesAdapter.notifyDataSetChanged()
        val sharedUtils: SharedUtils = SharedUtils.getInstance(requireContext())
        // The wall tip event is posted only while tips are enabled and the wall tip has not been
        // checked; getEventBus()!! throws if the bus is null.
        if(sharedUtils.isTips() && !sharedUtils.isWallTipChecked) {
            BaseApplication.getEventBus()!!.post(TipsEvent(TipsEvent.Type.WALL, true))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears items placed earlier by the host or other fragments, so only menu_wall_white
        // remains.
        menu.clear()
        inflater.inflate(R.menu.menu_wall_white, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == R.id.action_wall) {
            // Posts the WALL tips event with false before opening the wall.
            BaseApplication.getEventBus()!!.post(TipsEvent(TipsEvent.Type.WALL, false))

            Tag.create()
                    .setLevel2(R.integer.NRJLevelMiscLinks)
                    .setChapter(R.string.NRJClickChapterWall)
                    .sendClick("favorites")

            val intent = Intent(requireContext(), WallGenreActivity::class.java)
            // Started through the activity, so the result with request code 9999 goes to the
            // activity's onActivityResult, not to this fragment's.
            requireActivity().startActivityForResult(intent, 9999)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Hands the same map used in every subscribe call to the worker for unsubscription.
        MetadatasWorker.unsubscribeSuggestionFavorite(suggestionSubscriptions)
    }

    /**
     * Clears and refills favorites from the stored id order, skipping ids with no known radio,
     * then updates the placeholder. Each loaded radio's id is set to false in the subscription
     * map, and the map is resubscribed. Example: stored ["12","40"] with no radio 40 gives
     * favorites [radio 12] and sets entry 12 to false, with earlier entries kept.
     */
    private fun reloadFavorites() {
        favorites.clear()
        // convertir les ids des favoris en favoris
        val favoritesIdList = SharedUtils.getInstance(activity).favorites
        for (favoriteId in favoritesIdList) {
            val webRadio = BaseApplication.getRadioById(Integer.valueOf(favoriteId))
            if (webRadio != null) favorites.add(Favorite.newInstance(webRadio))
        }
        updatePlaceholder()

        for(favorite in favorites) {
            suggestionSubscriptions[favorite.webradio.radioId] = false
        }
        // Subscribes only while attached, since requireContext would otherwise throw.
        if (context != null) {
            MetadatasWorker.subscribeFavoriteSuggestion(requireContext(), suggestionSubscriptions)
        }
    }

}
