/*
 * Drives the consent SDK's phone screens inside MainActivity. Each test restarts the app and waits
 * for the SDK, launches the activity, finds the notice, purposes, vendors and detail dialogs by
 * fragment tag, clicks their buttons or sets their tristate switches, and then checks the ids the
 * SDK saved. Every click is followed by idling the main looper, so fragment transactions and
 * listeners have run before the next lookup. Across these tests the three listed vendors carry ids
 * 1, 2 and 4, and the purposes carry ids 1 to 5.
 */
package io.didomi.sdk

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import fr.synonia.nrj.activities.MainActivity
import io.didomi.sdk.switchlibrary.RMTristateSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServerRunner

@RunWith(StubServerRunner::class)
class ConsentScreensTest {

    /**
     * Runs every task queued on Robolectric's paused main looper. Without it, fragment
     * transactions and dialog updates stay pending.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() takes the activity through create, start and resume. The idle then runs what it
     * posted, such as showing the notice.
     */
    private fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * Returns null when no fragment carries the tag. A fragment of another type under that tag
     * would throw ClassCastException.
     */
    private fun MainActivity.dialog(tag: String): DialogFragment? = supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun DialogFragment.click(id: Int) {
        // The view is looked up in the dialog's window. requireDialog throws if the fragment has
        // no dialog.
        requireDialog().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Only the rows currently attached as children are returned, so rows scrolled out of view are
     * left out.
     */
    private fun RecyclerView.rows(): List<View> = (0 until childCount).map { getChildAt(it) }

    /**
     * Matches on a prefix, so a title with text after the name still matches. Throws
     * NoSuchElementException when no attached row matches.
     */
    private fun RecyclerView.row(titleId: Int, title: String): View =
        rows().first { it.findViewById<TextView>(titleId).text.toString().startsWith(title) }

    @Test
    fun noticeShowsOnFirstStartAndSavesTheAnswer() {
        // Refusing hides and removes the notice and stores false for vendor 1 and purpose 5. After
        // a restart the stored answer keeps the notice away, and only reset brings it back for the
        // agree path.
        val didomi = restartAppAndAwaitConsentSdk()
        var activity = launchMain()
        assertTrue(activity.dialog(NOTICE) is ConsentNoticeBottomFragment)
        assertTrue(didomi.isNoticeVisible)

        activity.dialog(NOTICE)!!.click(R.id.button_disagree)
        assertFalse(didomi.isNoticeVisible)
        assertNull(activity.dialog(NOTICE))
        assertEquals(false, didomi.getUserConsentStatusForVendor("1"))
        assertEquals(false, didomi.getUserConsentStatusForPurpose("5"))

        val restarted = restartAppAndAwaitConsentSdk()
        activity = launchMain()
        assertNull(activity.dialog(NOTICE))

        restarted.reset()
        activity = launchMain()
        activity.dialog(NOTICE)!!.click(R.id.button_agree)
        assertEquals(true, restarted.getUserConsentStatusForVendor("1"))
        assertEquals(true, restarted.getUserConsentStatusForPurpose("5"))
        assertFalse(restarted.isNoticeVisible)
    }

    @Test
    fun learnMoreOpensThePurposesWhereChoicesAreSaved() {
        val didomi = restartAppAndAwaitConsentSdk()
        val activity = launchMain()
        activity.dialog(NOTICE)!!.click(R.id.button_learn_more)

        var purposes = activity.dialog(PURPOSES) as PurposesFragment
        val list = purposes.requireDialog().findViewById<RecyclerView>(R.id.purposes_view)
        // Every purpose is switched off except Measurement: STATE_RIGHT is on and STATE_LEFT is
        // off.
        assertEquals(5, list.adapter!!.itemCount)
        for (row in list.rows()) {
            val measurement = row.findViewById<TextView>(R.id.purpose_item_title).text == "Measurement"
            row.findViewById<RMTristateSwitch>(R.id.purpose_item_switch)
                .setState(if (measurement) RMTristateSwitch.STATE_RIGHT else RMTristateSwitch.STATE_LEFT)
        }
        idle()
        // A purpose's detail acts on it: personalisation is switched on there.
        list.row(R.id.purpose_item_title, "Personalisation").performClick()
        idle()
        val detail = activity.dialog(PurposeDetailFragment.TAG)!!
        assertEquals("Personalisation", detail.requireDialog().findViewById<TextView>(R.id.purpose_title).text.toString())
        // Switching on in the detail must also show in the list's row, which the next assertion
        // reads.
        detail.requireDialog().findViewById<RMTristateSwitch>(R.id.purpose_item_consent_switch).setState(RMTristateSwitch.STATE_RIGHT)
        idle()
        assertEquals(RMTristateSwitch.STATE_RIGHT, list.row(R.id.purpose_item_title, "Personalisation")
            .findViewById<RMTristateSwitch>(R.id.purpose_item_switch).state)

        val save = purposes.requireDialog().findViewById<View>(R.id.button_save)
        assertTrue(save.isShown && save.isEnabled)
        purposes.click(R.id.button_save)
        // Measurement and Personalisation, the two purposes switched on, are saved as ids 2 and 5,
        // and the other three as disabled. Saving also closes both the preferences and the notice.
        assertEquals(setOf("2", "5"), didomi.enabledPurposeIds)
        assertEquals(setOf("1", "3", "4"), didomi.disabledPurposeIds)
        assertFalse(didomi.isPreferencesVisible)
        assertFalse(didomi.isNoticeVisible)

        // Reopened directly, agreeing to all enables every purpose and the three vendors 1, 2 and
        // 4.
        purposes = didomi.showPreferences(activity) as PurposesFragment
        idle()
        purposes.click(R.id.button_agree)
        assertEquals(setOf("1", "2", "3", "4", "5"), didomi.enabledPurposeIds)
        assertEquals(setOf("1", "2", "4"), didomi.enabledVendorIds)
    }

    @Test
    fun vendorsAreListedAndAVendorChoiceIsSaved() {
        val didomi = restartAppAndAwaitConsentSdk()
        val activity = launchMain()
        activity.dialog(NOTICE)!!.click(R.id.button_view_partners)

        val vendors = activity.dialog(VendorsFragment.TAG)!!
        val list = vendors.requireDialog().findViewById<RecyclerView>(R.id.vendors_recycler_view)
        assertEquals(listOf("Audience Measure", "Audio Ads Network", "Content Personaliser"),
            list.rows().map { it.findViewById<TextView>(R.id.vendor_item_title).text.toString().trim() })
        // Audio Ads Network is vendor 1 and Content Personaliser is vendor 4, so with both off
        // only vendor 2 stays enabled once the vendors are saved and the purposes' agree is
        // clicked.
        list.row(R.id.vendor_item_title, "Audio Ads Network").findViewById<RMTristateSwitch>(R.id.vendor_item_switch)
            .setState(RMTristateSwitch.STATE_LEFT)

        list.row(R.id.vendor_item_title, "Content Personaliser").findViewById<View>(R.id.vendor_item_title).performClick()
        idle()
        // The vendor detail is a child of the vendors dialog, so it is found in that fragment's
        // childFragmentManager. The purpose detail, by contrast, sits in the activity's manager.
        val detail = vendors.childFragmentManager.findFragmentByTag(VendorDetailFragment.TAG) as DialogFragment
        assertEquals("Content Personaliser", detail.requireDialog().findViewById<TextView>(R.id.vendor_title).text.toString())
        detail.requireDialog().findViewById<RMTristateSwitch>(R.id.vendor_consent_switch).setState(RMTristateSwitch.STATE_LEFT)
        idle()
        assertEquals(RMTristateSwitch.STATE_LEFT, list.row(R.id.vendor_item_title, "Content Personaliser")
            .findViewById<RMTristateSwitch>(R.id.vendor_item_switch).state)

        vendors.click(R.id.button_save)
        (activity.dialog(PURPOSES)!!).click(R.id.button_agree)
        assertEquals(setOf("2"), didomi.enabledVendorIds)
        assertEquals(setOf("1", "4"), didomi.disabledVendorIds)
    }

    @Test
    fun showPreferencesOpensThePurposesDirectly() {
        val didomi = restartAppAndAwaitConsentSdk()
        // With everything accepted no notice shows, so showPreferences must open the purposes
        // dialog on its own and no vendors dialog.
        didomi.setUserAgreeToAll()
        val activity = launchMain()
        assertNull(activity.dialog(NOTICE))

        didomi.showPreferences(activity)
        idle()
        val purposes = activity.dialog(PURPOSES) as PurposesFragment
        assertEquals(5, purposes.requireDialog().findViewById<RecyclerView>(R.id.purposes_view).adapter!!.itemCount)
        assertNull(activity.dialog(VendorsFragment.TAG))
        // Disagree in the purposes dialog moves all five purposes to disabled.
        purposes.click(R.id.button_disagree)
        assertEquals(emptySet<String>(), didomi.enabledPurposeIds)
        assertEquals(setOf("1", "2", "3", "4", "5"), didomi.disabledPurposeIds)
    }

    @Test
    fun screensCreatedBeforeTheSdkIsReadyCloseThemselves() {
        // The SDK is made ready only to launch the activity. The instance is then cleared, so
        // every screen shown afterwards must remove itself.
        restartAppAndAwaitConsentSdk()
        val activity = launchMain()
        // As when the screens are created again while the SDK still loads.
        Didomi.clearInstance()
        val fragments = activity.supportFragmentManager
        val before = fragments.fragments.toList()
        VendorsFragment.show(fragments)
        PurposesFragment.show(fragments, false)
        PurposeDetailFragment.createAndShow(fragments)
        AdditionalDataProcessingDetailFragment.createAndShow(fragments)
        ConsentNoticePopupFragment.show(fragments)
        ConsentNoticeBottomFragment.show(fragments)
        idle()
        // Compares both the content and the order of the fragments. Any screen left added would
        // make the lists differ.
        assertEquals(before, fragments.fragments)
    }

    private companion object {
        /**
         * Tags the SDK gives its notice and purposes dialogs, used to find them in the activity's
         * fragment manager.
         */
        const val NOTICE = "io.didomi.dialog.CONSENT_BOTTOM"
        const val PURPOSES = "io.didomi.dialog.PURPOSES"
    }
}
