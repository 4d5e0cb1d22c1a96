package fr.synonia.nrj.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import fr.synonia.nrj.BaseApplication
import fr.synonia.nrj.R
import fr.synonia.nrj.fragments.HomeFragment
import fr.synonia.nrj.models.Card
import fr.synonia.nrj.player.NRJPlayer
import fr.synonia.nrj.ui.views.MiniPlayerView
import fr.synonia.nrj.utils.ShortcutUtils
import fr.synonia.nrj.utils.UpdateUtils
import io.didomi.sdk.Didomi

/**
 * The launcher screen: a toolbar, the fragment container and the mini player. It checks for an update
 * first; once no update is needed it shows the home screen (with the shortcut or deep link it was
 * opened with) and sends the push data.
 */
class MainActivity : AppCompatActivity(), UpdateUtils.isUpdateNeededCallback, MiniPlayerView.Listener {

    private val updateUtils = UpdateUtils()
    private lateinit var miniPlayerView: MiniPlayerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        Didomi.getInstance().setupUI(this)
        miniPlayerView = findViewById(R.id.miniPlayerView)
        lifecycle.addObserver(miniPlayerView)
        miniPlayerView.listener = this
        if (BaseApplication.wantToConnectToWaze) NRJPlayer.getInstance().connectToWazeIfNeeded()
        BaseApplication.getRadioById(intent.getIntExtra(ShortcutUtils.EXTRA_RADIO_ID, -1))?.let {
            NRJPlayer.getInstance().play(it, BaseApplication.getAllWebRadios(), false)
        }
        updateUtils.registerCallback(this)
        updateUtils.checkForUpdateThenLoadHome(this)
    }

    override fun updateCallbackReturn(isUpdateNeeded: Boolean?) {
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            val shortcut = if (intent.hasExtra(ShortcutUtils.EXTRA_SHORTCUT)) intent.getIntExtra(ShortcutUtils.EXTRA_SHORTCUT, -1) else null
            val home = HomeFragment.newInstance(shortcut, intent.data?.toString())
            supportFragmentManager.beginTransaction().replace(R.id.container, home).commitAllowingStateLoss()
            miniPlayerView.visibility = if (home.implementsMiniplayer(this)) View.VISIBLE else View.GONE
        }
        updateUtils.SendPushData()
    }

    override fun onPrevious() {
        NRJPlayer.getInstance().skipToPrevious()
    }

    override fun onNext() {
        NRJPlayer.getInstance().skipToNext()
    }

    override fun onHd() {
    }

    /** A marketing link opens in a custom tab. */
    fun goToMarketingWith(url: String) {
        CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url))
    }

    /** The live before it starts: its promo card. */
    fun goToLive() {
        val live = BaseApplication.liveVideo ?: return
        openCard(Card("live", live.urlString, live.name, live.logoURLString, live.logoURLString, true, live.foregroundColorString))
    }

    /** The alarm card of the app infos. */
    fun goToAlarmFragment() {
        BaseApplication.infos?.getCardByType(Card.Action.ALARM)?.let { openCard(it) }
    }

    private fun openCard(card: Card) {
        startActivity(Intent(this, CardActivity::class.java).putExtra("EXTRA_CARD", card))
    }
}
