package com.obleno.obfuscated.process

import android.content.Context
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.startup.AppInitializer

/**
 * The process lifecycle (ProcessLifecycleOwner) that ProcessIpcModel observes in the process of a
 * ProcessIpcService. The host's manifest starts it (androidx.startup's InitializationProvider naming
 * ProcessLifecycleInitializer); without that, initialize fails rather than leave a model that never
 * sees the process come to the foreground.
 */
internal object ProcessIpcController {
    fun initialize(context: Context) {
        AppInitializer.getInstance(context).initializeComponent(ProcessLifecycleInitializer::class.java)
    }

    /** The process lifecycle lasts as long as the process: there is nothing to release. */
    fun cleanup() {}
}
