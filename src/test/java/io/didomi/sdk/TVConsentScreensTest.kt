package io.didomi.sdk

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import fr.synonia.nrj.activities.MainActivity
import io.didomi.sdk.qrcode.TVNoticePrivacyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TVConsentScreensTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun television() {
        val uiModeManager = RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    }

    @Test
    fun tvNoticeOpensFromTheAppStartSavesTheAnswerAndShowsThePrivacyQrCode() {
        val didomi = restartAppAndAwaitConsentSdk()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(TVNoticeDialogActivity::class.java.name, started.component!!.className)

        val tv = Robolectric.buildActivity(TVNoticeDialogActivity::class.java, started).setup().get()
        idle()
        val notice = tv.supportFragmentManager.findFragmentByTag("io.didomi.dialog.CONSENT_POPUP") as TVConsentNoticeFragment
        notice.requireView().findViewById<View>(R.id.button_privacy).performClick()
        idle()
        val privacy = tv.supportFragmentManager.findFragmentByTag("io.didomi.dialog.QR_CODE") as TVNoticePrivacyFragment
        val url = didomi.configurationRepository.appConfiguration.app.privacyPolicyURL
        assertEquals(url, privacy.requireView().findViewById<TextView>(R.id.qr_subtitle).text.toString())
        assertNotNull((privacy.requireView().findViewById<ImageView>(R.id.qr_image).drawable as BitmapDrawable).bitmap)
        tv.onBackPressed()
        idle()
        assertNull(tv.supportFragmentManager.findFragmentByTag("io.didomi.dialog.QR_CODE"))

        notice.requireView().findViewById<View>(R.id.button_disagree).performClick()
        idle()
        assertEquals(false, didomi.getUserConsentStatusForVendor("1"))
        assertTrue(tv.isFinishing)

        // The notice can be asked for again, and agreeing is saved too.
        didomi.reset()
        didomi.forceShowNotice(main)
        val again = Robolectric.buildActivity(TVNoticeDialogActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()
        (again.supportFragmentManager.findFragmentByTag("io.didomi.dialog.CONSENT_POPUP") as TVConsentNoticeFragment)
            .requireView().findViewById<View>(R.id.button_agree).performClick()
        idle()
        assertEquals(true, didomi.getUserConsentStatusForVendor("1"))
    }
}
