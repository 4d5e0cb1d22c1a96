/*
 * Drives the consent SDK's television screens, which open as their own activities. MainActivity
 * starts the notice activity and the notice starts the preferences activity, and each is built by
 * hand from the intent the shadow recorded. Before each test the UI mode is set to television and
 * touch mode is turned off. Focus therefore moves with D-pad keys that press sends through the
 * window's view root, and downTo and upTo press until the focused view shows a title. The tests
 * check where the focus goes, the detail and QR code fragments, and the purpose and vendor ids
 * saved.
 */
package io.didomi.sdk

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import fr.synonia.nrj.activities.MainActivity
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import io.didomi.sdk.qrcode.TVNoticePrivacyFragment
import io.didomi.sdk.switchlibrary.RMSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubServerRunner

@RunWith(StubServerRunner::class)
@Config(qualifiers = "w1280dp-h1440dp-television")
class TVConsentScreensTest {

    /**
     * Runs every pending main looper task. Key presses, clicks and fragment changes need it before
     * the next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun television() {
        // Sets the UI mode type that UiModeManager reports to television, alongside the television
        // qualifier that @Config gives the resources.
        val uiModeManager = RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // A remote's D-pad: no touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
    }

    @Test
    fun tvNoticeOpensFromTheAppStartSavesTheAnswerAndShowsThePrivacyQrCode() {
        val didomi = restartAppAndAwaitConsentSdk()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Robolectric does not start activities on its own. nextStartedActivity takes the intent
        // MainActivity recorded, and the notice activity is built from it.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(TVNoticeDialogActivity::class.java.name, started.component!!.className)

        val tv = Robolectric.buildActivity(TVNoticeDialogActivity::class.java, started).setup().get()
        idle()
        val notice = tv.supportFragmentManager.findFragmentByTag("io.didomi.dialog.CONSENT_POPUP") as TVConsentNoticeFragment
        // The privacy button opens a QR code fragment. Its subtitle is the privacy policy URL from
        // the app configuration and its image holds a bitmap, and back removes it again.
        notice.requireView().findViewById<View>(R.id.button_privacy).performClick()
        idle()
        val privacy = tv.supportFragmentManager.findFragmentByTag("io.didomi.dialog.QR_CODE") as TVNoticePrivacyFragment
        val url = didomi.configurationRepository.appConfiguration.app.privacyPolicyURL
        assertEquals(url, privacy.requireView().findViewById<TextView>(R.id.qr_subtitle).text.toString())
        assertNotNull((privacy.requireView().findViewById<ImageView>(R.id.qr_image).drawable as BitmapDrawable).bitmap)
        tv.onBackPressed()
        idle()
        assertNull(tv.supportFragmentManager.findFragmentByTag("io.didomi.dialog.QR_CODE"))

        // Disagree stores false for vendor 1 and finishes the notice activity.
        notice.requireView().findViewById<View>(R.id.button_disagree).performClick()
        idle()
        assertEquals(false, didomi.getUserConsentStatusForVendor("1"))
        assertTrue(tv.isFinishing)

        // The notice can be asked for again, and agreeing is saved too.
        didomi.reset()
        // After reset, forceShowNotice makes MainActivity start a new notice activity, built from
        // its newly recorded intent.
        didomi.forceShowNotice(main)
        val again = Robolectric.buildActivity(TVNoticeDialogActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()
        (again.supportFragmentManager.findFragmentByTag("io.didomi.dialog.CONSENT_POPUP") as TVConsentNoticeFragment)
            .requireView().findViewById<View>(R.id.button_agree).performClick()
        idle()
        assertEquals(true, didomi.getUserConsentStatusForVendor("1"))
    }

    /**
     * Rows without a purpose_item_title view give null and are skipped. Throws when no attached
     * row has the title.
     */
    private fun RecyclerView.row(title: String): View = (0 until childCount).map { getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.purpose_item_title)?.text == title }

    /** A press of the remote's key as the window gets it: key-down (which may move the focus), then key-up. */
    private fun Activity.press(keyCode: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach {
        // Going through the view root, as a real key would, runs both the focus search and the
        // activity's key handling. Each of the two events is followed by idle.
        window.decorView.viewRootImpl.dispatchInputEvent(KeyEvent(it, keyCode))
        idle()
    }

    /**
     * Null when nothing in the window has focus.
     */
    private val Activity.focused: View? get() = window.decorView.findFocus()

    /**
     * For a button, its own text. For a row, the text of its purpose_item_title child, an id the
     * vendor rows use too.
     */
    private fun View.title() = (this as? TextView ?: findViewById<TextView>(R.id.purpose_item_title))?.text?.toString()

    /** Presses down (or [keyCode]) until the focused button or row shows [title]. */
    private fun Activity.downTo(title: String, keyCode: Int = KeyEvent.KEYCODE_DPAD_DOWN) {
        // At most twelve presses, each made only while the title still differs, so the walk stops
        // on the first match. The assertion fails if twelve presses never reach the title.
        repeat(12) { if (focused?.title() != title) press(keyCode) }
        assertEquals(title, focused?.title())
    }

    /**
     * The same walk as downTo, using D-pad up.
     */
    private fun Activity.upTo(title: String) = downTo(title, KeyEvent.KEYCODE_DPAD_UP)

    @Test
    fun tvPreferencesAreWalkedByDpadFromTheNoticeThroughPurposesAndPartnersAndSaved() {
        val didomi = restartAppAndAwaitConsentSdk()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val notice = Robolectric.buildActivity(TVNoticeDialogActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().windowFocusChanged(true).get()
        idle()
        notice.downTo("Learn more")
        notice.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // Center on Learn more starts the preferences activity rather than showing a fragment in
        // the notice.
        val started = shadowOf(notice).nextStartedActivity
        assertEquals(TVPreferencesDialogActivity::class.java.name, started.component!!.className)
        val screen = Robolectric.buildActivity(TVPreferencesDialogActivity::class.java, started).setup().windowFocusChanged(true)
        val preferences = screen.get()
        idle()

        val purposes = preferences.supportFragmentManager.findFragmentByTag("io.didomi.dialog.PURPOSES")!!.requireView()
        val list = purposes.findViewById<RecyclerView>(R.id.purposes_recycler_view)
        // Only rows that have a detail button are kept, which leaves out the bulk row, so the five
        // purposes remain in this order.
        val names = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<View>(R.id.purpose_item_detail_button)?.let { _ ->
            list.getChildAt(it).findViewById<TextView>(R.id.purpose_item_title).text.toString() } }
        assertEquals(listOf("Ad selection, delivery, reporting", "Content selection, delivery, reporting",
            "Information storage and access", "Measurement", "Personalisation"), names)

        // Clicking the Measurement row switches it on. It is one of the two purposes saved as
        // enabled at the end.
        list.row("Measurement").performClick()

        // The partners entry: its list takes the focus, and left from a vendor goes back to the entry.
        preferences.downTo("VIEW OUR PARTNERS")
        preferences.press(KeyEvent.KEYCODE_DPAD_CENTER)
        fun vendors() = preferences.supportFragmentManager.findFragmentByTag(TVVendorsFragment.TAG)!!.requireView()
            .findViewById<RecyclerView>(R.id.vendors_recycler_view)
        assertTrue(vendors().hasFocus())
        // Center on the vendor's row changes its switch. Left returns to the partners entry, and
        // center on that entry puts the focus back into the list.
        preferences.downTo("Content Personaliser")
        preferences.press(KeyEvent.KEYCODE_DPAD_CENTER)
        preferences.press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("VIEW OUR PARTNERS", preferences.focused?.title())
        preferences.press(KeyEvent.KEYCODE_DPAD_CENTER)
        preferences.downTo("Content Personaliser")
        // Right opens the vendor's detail, where the focus goes; its consent switch turns the vendor off again.
        preferences.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // The vendor detail is found by its type in the activity's manager, not by tag.
        assertTrue(preferences.supportFragmentManager.fragments.first { it is TVVendorDetailFragment }.requireView().hasFocus())
        preferences.downTo("Consent")
        preferences.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The detail's switch writes through to the vendor's row in the list, which now reads
        // unchecked.
        assertTrue(!vendors().row("Content Personaliser").findViewById<RMSwitch>(R.id.purpose_item_switch).isChecked)
        // Back gives the focus to the partner's row again.
        preferences.press(KeyEvent.KEYCODE_BACK)
        assertEquals("Content Personaliser", preferences.focused?.title())
        // Left leaves the vendor list, so that up can walk the purposes.
        preferences.press(KeyEvent.KEYCODE_DPAD_LEFT)

        // A purpose's focused row reads on its background; one right (with the partners on the
        // right) opens its detail only, and the focus goes into it.
        preferences.upTo("Personalisation")
        val row = preferences.focused!!
        // 4.5 is the WCAG minimum contrast ratio for normal text. The background is read from the
        // row's current drawable state, which must be a ColorDrawable.
        assertTrue(ColorUtils.calculateContrast(row.findViewById<TextView>(R.id.purpose_item_title).currentTextColor,
            (row.background.current as ColorDrawable).color) >= 4.5)
        preferences.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // A single back stack entry shows that only the purpose detail opened, and not a partner's
        // detail as well.
        assertEquals(1, preferences.supportFragmentManager.backStackEntryCount)
        val detail = preferences.supportFragmentManager.findFragmentByTag(TVPurposeDetailFragment.TAG)!!.requireView()
        assertEquals("Personalisation", detail.findViewById<TextView>(R.id.purpose_title).text.toString())
        assertTrue(detail.hasFocus())
        preferences.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // Center in the detail turns its consent switch on, and the list row follows.
        assertTrue(detail.findViewById<RMSwitch>(R.id.purpose_item_consent_switch).isChecked)
        assertTrue(list.row("Personalisation").findViewById<RMSwitch>(R.id.purpose_item_switch).isChecked)
        // Back gives the focus to the purpose's row again.
        preferences.press(KeyEvent.KEYCODE_BACK)
        assertEquals("Personalisation", preferences.focused?.title())
        // One right on the bulk row (it has no detail) opens no partner's detail: the focus stays.
        preferences.upTo("All purposes")
        preferences.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // The bulk row has no detail, so the back stack stays empty and the focus stays on that
        // row.
        assertEquals(0, preferences.supportFragmentManager.backStackEntryCount)
        assertEquals("All purposes", preferences.focused?.title())

        preferences.downTo("Save")
        preferences.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // Measurement and Personalisation give purposes 2 and 5. Content Personaliser, vendor 4,
        // was switched off, which leaves vendors 1 and 2 enabled.
        assertEquals(setOf("2", "5"), didomi.enabledPurposeIds)
        assertEquals(setOf("1", "2"), didomi.enabledVendorIds)
        assertEquals(setOf("4"), didomi.disabledVendorIds)
        assertTrue(preferences.isFinishing)
        // Saving closed the notice too.
        assertTrue(notice.isFinishing)
        // The finished preferences activity is taken through pause, stop and destroy before the
        // preferences are asked for again.
        screen.pause().stop().destroy()
        // The preferences can open again.
        didomi.showPreferences(main)
        assertEquals(TVPreferencesDialogActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun tvVendorsAreListedTheirDetailOpensAndTheirSwitchIsSaved() {
        val didomi = restartAppAndAwaitConsentSdk()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Takes and drops the notice intent MainActivity started, so the next recorded intent is
        // the preferences one.
        shadowOf(main).nextStartedActivity
        // VIEW_VENDORS asks for the preferences with the vendors list open.
        didomi.showPreferences(main, Didomi.VIEW_VENDORS)
        val preferences = Robolectric.buildActivity(TVPreferencesDialogActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()

        val vendors = preferences.supportFragmentManager.findFragmentByTag(TVVendorsFragment.TAG)!!.requireView()
        val list = vendors.findViewById<RecyclerView>(R.id.vendors_recycler_view)
        val names = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<View>(R.id.purpose_item_detail_button)?.let { _ ->
            list.getChildAt(it).findViewById<TextView>(R.id.purpose_item_title).text.toString() } }
        assertEquals(listOf("Audience Measure", "Audio Ads Network", "Content Personaliser"), names)
        // Switched on, then off: refused.
        list.row("Audio Ads Network").performClick()
        list.row("Audio Ads Network").performClick()
        // Content Personaliser, and later Audience Measure, are switched on. Vendors 4 and 2
        // therefore end up enabled, and Audio Ads Network, vendor 1, disabled.
        list.row("Content Personaliser").performClick()
        assertTrue(list.row("Content Personaliser").findViewById<RMSwitch>(R.id.purpose_item_switch).isChecked)

        val personaliser = list.row("Content Personaliser")
        // The row must hold the focus first. The detail opens on the key-up of D-pad right, sent
        // to the row itself rather than through the window.
        assertTrue(personaliser.requestFocus())
        personaliser.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
        idle()
        val detail = preferences.supportFragmentManager.fragments.first { it is TVVendorDetailFragment }.requireView()
            .findViewById<RecyclerView>(R.id.vendor_detail_recycler_view)
        fun detailRow(id: Int, text: String) = (0 until detail.childCount).map { detail.getChildAt(it) }
            .first { it.findViewById<TextView>(id)?.text?.toString() == text }
        // The detail list's read-more row shows the vendor's name.
        assertTrue(detailRow(R.id.read_more_title, "Content Personaliser").isShown)

        // The privacy policy row opens a TVVendorPrivacyFragment under the QR code tag. The IAB
        // row uses the same tag with a TVVendorIabFragment, so back must close one before the
        // other is looked up.
        detailRow(R.id.item_title, "Privacy policy of Content Personaliser").performClick()
        idle()
        val privacy = preferences.supportFragmentManager.findFragmentByTag("io.didomi.dialog.QR_CODE")!!
        assertTrue(privacy is TVVendorPrivacyFragment)
        assertNotNull((privacy.requireView().findViewById<ImageView>(R.id.qr_image).drawable as BitmapDrawable).bitmap)
        preferences.onBackPressed()
        idle()
        detailRow(R.id.item_title, "IAB transparency").performClick()
        idle()
        assertTrue(preferences.supportFragmentManager.findFragmentByTag("io.didomi.dialog.QR_CODE") is TVVendorIabFragment)
        preferences.onBackPressed()
        idle()

        list.row("Audience Measure").performClick()

        preferences.supportFragmentManager.findFragmentByTag("io.didomi.dialog.PURPOSES")!!.requireView()
            .findViewById<View>(R.id.button_save).performClick()
        idle()
        assertEquals(setOf("2", "4"), didomi.enabledVendorIds)
        assertEquals(setOf("1"), didomi.disabledVendorIds)
    }

    @Test
    fun tvVendorScreensCreatedBeforeTheSdkIsReadyCloseThemselves() {
        restartAppAndAwaitConsentSdk()
        val preferences = Robolectric.buildActivity(TVPreferencesDialogActivity::class.java).setup().get()
        idle()
        // As when the screens are created again while the SDK still loads.
        Didomi.clearInstance()
        val fragments = preferences.supportFragmentManager
        val before = fragments.fragments.toList()
        TVVendorsFragment.show(fragments)
        // The vendor detail is added straight into the slider container. Like the vendors list, it
        // must remove itself when no SDK instance exists.
        fragments.beginTransaction().add(R.id.slider_fragment_container, TVVendorDetailFragment()).commit()
        idle()
        // Equal lists mean both fragments removed themselves.
        assertEquals(before, fragments.fragments)
    }

    @Test
    fun tvVendorsBulkRowStaysOnWhenAPartnersDetailCloses() {
        restartAppAndAwaitConsentSdk()
        // The OPEN_VENDORS extra makes the activity open on the vendors list, which is then found
        // by its tag.
        val preferences = Robolectric.buildActivity(TVPreferencesDialogActivity::class.java,
            Intent().putExtra("OPEN_VENDORS", true)).setup().get()
        idle()
        val list = preferences.supportFragmentManager.findFragmentByTag(TVVendorsFragment.TAG)!!.requireView()
            .findViewById<RecyclerView>(R.id.vendors_recycler_view)
        fun allPartners() = list.row("All partners").findViewById<RMSwitch>(R.id.purpose_item_switch).isChecked
        // Clicking the bulk row switches all partners on.
        list.row("All partners").performClick()
        idle()
        assertTrue(allPartners())
        // A partner's detail opens and closes again.
        val personaliser = list.row("Content Personaliser")
        assertTrue(personaliser.requestFocus())
        personaliser.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
        idle()
        // One back stack entry shows that the partner's detail opened. Back closes it, and the
        // bulk switch must still be on afterwards.
        assertEquals(1, preferences.supportFragmentManager.backStackEntryCount)
        preferences.onBackPressed()
        idle()
        assertTrue(allPartners())
    }
}
