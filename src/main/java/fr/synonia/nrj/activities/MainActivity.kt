package fr.synonia.nrj.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import fr.synonia.nrj.R
import fr.synonia.nrj.utils.UpdateUtils
import io.didomi.sdk.Didomi

/**
 * The launcher screen: a toolbar, the fragment container and the mini player. It checks for an update
 * first; once no update is needed it sends the push data.
 */
class MainActivity : AppCompatActivity(), UpdateUtils.isUpdateNeededCallback {

    private val updateUtils = UpdateUtils()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        Didomi.getInstance().setupUI(this)
        updateUtils.registerCallback(this)
        updateUtils.checkForUpdateThenLoadHome(this)
    }

    override fun updateCallbackReturn(isUpdateNeeded: Boolean?) {
        updateUtils.SendPushData()
    }
}
