package fr.synonia.nrj.fragments

import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.waze.sdk.WazeNavigationBar
import fr.synonia.nrj.BaseApplication
import fr.synonia.nrj.R
import fr.synonia.nrj.activities.MainActivity
import fr.synonia.nrj.player.NRJPlayer
import fr.synonia.nrj.runMainLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServerRunner

/** The navigation-app join: asked for from the app's start, started from the home's bar once the app is installed. */
@RunWith(StubServerRunner::class)
class WazeTest {

    @Test
    fun theNavigationAppJoinsOnlyWhenInstalledAndTheBarStaysHiddenWhileNotConnected() {
        BaseApplication.wantToConnectToWaze = true
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        runMainLooperUntil { (activity.findViewById<RecyclerView>(R.id.cardsRecyclerView)?.adapter?.itemCount ?: 0) >= 5 }
        val bar = activity.findViewById<WazeNavigationBar>(R.id.wazeNavigationBar)
        // not installed: no groups are fetched and no session starts
        assertNull(BaseApplication.wazeGroupe)
        assertNull(NRJPlayer.getInstance().wazeAudioSdk)
        assertEquals(View.GONE, bar.visibility)

        // installed: the bar's tap fetches the groups from the update server and starts the SDK
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.waze" })
        bar.performClick()
        runMainLooperUntil(message = "Waze SDK started") { NRJPlayer.getInstance().wazeAudioSdk != null }
        assertEquals(listOf("NRJ", "Cherie FM", "Rire et Chansons", "Nostalgie"), BaseApplication.wazeGroupe!!.map { it.name })
        assertFalse(NRJPlayer.getInstance().wazeAudioSdk.isConnected)
        assertEquals(View.GONE, bar.visibility)
    }
}
