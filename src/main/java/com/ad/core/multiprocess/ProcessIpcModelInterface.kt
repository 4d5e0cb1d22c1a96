package com.ad.core.multiprocess

import kotlinx.coroutines.flow.StateFlow

/**
 * Defines a ProcessIpcModelInterface
 *
 * This class provides an interface to be used as a means to communicate between processes.
 *
 */
interface ProcessIpcModelInterface {

    /**
     * Interface definition for a callback to be invoked when the foreground state of the process that contains
     * the service changes.
     *
     */
    interface Listener {
        /**
         * Notifies the models that the status of the service element's inForeground value has changed
         *
         * @param newForegroundState Value indicating if the process that contains the service is in the foreground (true) or background (false)
         */
        fun onUpdateProcessState(newForegroundState: Boolean)
    }

    /**
     * Current foreground state of the process that contains the service: true in the foreground,
     * false in the background.
     */
    val isInForeground: Boolean

    /**
     * Observable form of the same value, so collectors get the latest state without registering a
     * Listener.
     */
    val state: StateFlow<Boolean>

    fun initialize()

    fun cleanup()

    /**
     * Each registered listener is called with the new state whenever the foreground state changes.
     */
    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)
}
