package com.obleno.core.zc

import com.obleno.core.zc.model.ZCConfig

/**
 * Classes implementing a ZCManagerListener will be notified about every
 * received ZC configuration. This protocol can be registered using ``ZCManager.addListener``, and automatically unregistered if the listener is deallocated.
 */
interface ZCManagerListener {
    /**
     * This is called every time a configuration load from the server completes
     * @param zcConfig: the loaded configuration
     * @param eventType: event type of the configuration update
     */
    fun onReceiveZCEvent(zcConfig: ZCConfig, eventType: ZCEventType)
}
