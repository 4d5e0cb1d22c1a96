package com.obleno.core.zc

/**
 * Event types used in [ZCManagerListener] to indicate different events being received.
 */
enum class ZCEventType {
    /**
     * The configuration was initialized
     */
    INITIALIZED,

    /**
     * The configuration was updated
     */
    UPDATED
}
