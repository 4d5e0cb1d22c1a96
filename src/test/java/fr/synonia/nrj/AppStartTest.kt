/*
 * Starts the app as the launcher would and checks its start-up. The application Robolectric
 * created must be the one BaseApplication exposes, with an event bus. MainActivity must be the
 * launch activity and reach the home fragment. The ad SDK's zero-config must come from the stub
 * server with the app's installation id, requested exactly once.
 */
package fr.synonia.nrj

import android.content.Intent
import com.obleno.core.zc.ZCManager
import org.robolectric.RuntimeEnvironment
import fr.synonia.nrj.activities.MainActivity
import fr.synonia.nrj.fragments.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import stubserver.StubServer
import stubserver.StubServerRunner

@RunWith(StubServerRunner::class)
class AppStartTest {

    @Test
    fun appStartsFromItsManifest() {
        val app = RuntimeEnvironment.getApplication() as BaseApplication
        // The same instance, not merely an equal one, so code that reaches the app through
        // BaseApplication.context sees the Robolectric application.
        assertSame(app, BaseApplication.context)
        assertNotNull(BaseApplication.getEventBus())

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launch intent resolved from the manifest must point at MainActivity.
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(launch)).setup().get()
        assertNotNull(activity.findViewById(R.id.container))
        // The home screen, once shown after the update check, clears the title.
        runMainLooperUntil(message = "home screen") { activity.supportFragmentManager.findFragmentById(R.id.container) is HomeFragment }
        assertEquals("", activity.supportActionBar!!.title)
        // The ad SDK's zero-config of this installation came from the stub server at the app's start, asked once.
        runMainLooperUntil(message = "zero-config") { ZCManager.installationId == app.getString(R.string.adsdk_installation_id) }
        // A count of one shows that start-up requested the zero-config a single time.
        assertEquals(1, StubServer.requests.count { it.path == "/adsdk/nrj-android.json" })
    }
}
