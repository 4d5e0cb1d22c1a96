/*
 * Keeps the process's foreground flag in step with ProcessLifecycleOwner and sends each change
 * both to a StateFlow and to weakly referenced listeners. initialize registers the lifecycle
 * observer, and cleanup removes it and drops every listener. The initialized flag guards both, so
 * a repeated call does nothing. Because listeners are held through WeakReference, a listener that
 * nothing else keeps alive stops receiving updates without notice. Dead references are pruned
 * whenever a listener is added or removed.
 */
package com.ad.core.multiprocess.internal

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.ad.core.multiprocess.ProcessIpcModelInterface
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

// Tracks the foreground state of this process through ProcessLifecycleOwner and forwards it to weakly held listeners.
class ProcessIpcModel : ProcessIpcModelInterface {
    private var inForeground = false
    @VisibleForTesting
    internal var listenerList: CopyOnWriteArrayList<WeakReference<ProcessIpcModelInterface.Listener>> = CopyOnWriteArrayList()
    private var initialized = false

    /**
     * Seeded from isInForeground, which reads inForeground declared above, so the flow starts at
     * false until the first ON_START.
     */
    private val mutableStateFlow = MutableStateFlow(isInForeground)
    override val state: StateFlow<Boolean>
        get() = stateFlow

    override fun addListener(listener: ProcessIpcModelInterface.Listener) {
        purgeListeners()
        val it = listenerList.iterator()
        while (it.hasNext()) {
            // Matching is by equality on the referent, so adding the same listener twice leaves a
            // single entry.
            if (it.next().get() == listener) {
                return
            }
        }
        listenerList.add(WeakReference(listener))
    }

    override fun cleanup() {
        if (!initialized) {
            return
        }
        initialized = false

        ProcessLifecycleOwner.get().lifecycle.removeObserver(appLifecycleObserver)

        // After cleanup, a later initialize resumes lifecycle tracking, but listeners must be
        // added again.
        listenerList.clear()
    }

    override fun initialize() {
        if (initialized) {
            return
        }
        initialized = true

        // A newly added observer is brought up to the lifecycle's current state, so if the process
        // is already started, onStart runs during this call.
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)
    }

    override val isInForeground: Boolean
        get() = inForeground

    override fun removeListener(listener: ProcessIpcModelInterface.Listener) {
        purgeListeners()
        val it = listenerList.iterator()
        while (it.hasNext()) {
            val reference = it.next()
            if (reference.get() == listener) {
                // The list's iterator walks a snapshot, so removing inside the loop doesn't throw,
                // and every matching entry is removed.
                listenerList.remove(reference)
            }
        }
    }

    @VisibleForTesting
    internal val appLifecycleObserver: LifecycleObserver = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onStart() {
            inForeground = true
            mutableStateFlow.value = isInForeground
            // References cleared by the garbage collector yield null and are skipped here rather
            // than removed.
            listenerList.forEach {
                val listener: ProcessIpcModelInterface.Listener? = it.get()
                listener?.onUpdateProcessState(isInForeground)
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onStop() {
            inForeground = false
            mutableStateFlow.value = isInForeground
            listenerList.forEach{
                val listener: ProcessIpcModelInterface.Listener? = it.get()
                listener?.onUpdateProcessState(isInForeground)
            }
        }
    }

    private val stateFlow: StateFlow<Boolean> get() = mutableStateFlow

    // Drops references whose listeners have been garbage collected.
    private fun purgeListeners() {
        for (listener in listenerList) {
            if (listener.get() == null) {
                listenerList.remove(listener)
            }
        }
    }
}
