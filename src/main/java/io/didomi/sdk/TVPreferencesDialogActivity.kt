package io.didomi.sdk

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The TV preferences screens: the purposes, the vendors on the right when asked for (extra
 * "OPEN_VENDORS"), and their sliders.
 */
class TVPreferencesDialogActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_tv_preferences_dialog)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.purposes_fragment_container, TVPurposesFragment(), "io.didomi.dialog.PURPOSES")
                .commitAllowingStateLoss()
            if (intent.getBooleanExtra("OPEN_VENDORS", false)) {
                TVVendorsFragment.show(supportFragmentManager)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The SDK keeps the preferences fragment it was given for this screen: release it so that
        // the preferences can open again.
        Didomi.getInstance().setPreferencesFragment(null)
    }
}
