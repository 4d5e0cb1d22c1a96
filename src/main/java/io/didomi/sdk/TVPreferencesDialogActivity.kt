package io.didomi.sdk

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The TV preferences screens (purposes, and their sliders on the right).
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
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The SDK keeps the preferences fragment it was given for this screen: release it so that
        // the preferences can open again.
        Didomi.getInstance().setPreferencesFragment(null)
    }
}
