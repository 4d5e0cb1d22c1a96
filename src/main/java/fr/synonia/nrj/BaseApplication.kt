package fr.synonia.nrj

import android.app.Application
import android.content.Context
import androidx.core.content.ContextCompat
import com.squareup.otto.Bus
import com.squareup.otto.ThreadEnforcer

/**
 * The app's Application: it holds the state the screens, the player and the services share.
 * Kotlin reads it in property form (`BaseApplication.context`) and in function form
 * (`BaseApplication.getContext()`), Java through `BaseApplication.Companion` or statically.
 */
class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
        // Handlers post from worker threads too; Otto's default MAIN enforcer would throw there.
        eventBus = Bus(ThreadEnforcer.ANY)
        defaultColor = ContextCompat.getColor(this, R.color.primary)
        currentColor = defaultColor
    }

    companion object {
        @get:JvmName("context")
        var context: Context? = null

        @get:JvmName("eventBus")
        var eventBus: Bus? = null

        @get:JvmName("currentColor")
        var currentColor: Int = 0

        @JvmStatic
        var defaultColor: Int = 0

        var hasSeenMarketing: Boolean = false
        var isUserHasClosedWazeBanner: Boolean = false

        @get:JvmName("isWantToConnectToWaze")
        var wantToConnectToWaze: Boolean = false

        @JvmStatic
        fun getContext(): Context? = context

        @JvmStatic
        fun getEventBus(): Bus? = eventBus

        @JvmStatic
        fun getCurrentColor(): Int = currentColor

        @JvmStatic
        fun setcurrentColor(color: Int) {
            currentColor = color
        }
    }
}
