package com.obleno.obfuscated.ipc

/**
 * The messages between a client and ProcessIpcService (Message.what).
 */
enum class ProcessIpcMessageType(val rawValue: Int) {
    MSG_SEND_CLIENT_MESSENGER(0),
    MSG_INITIALIZE_REQUEST(1),
    MSG_FOREGROUND_STATUS_RESPONSE(2);

    companion object {
        /** The message type of a raw value; an unknown value gives null. */
        fun toProcessIpcMessageTypeEnum(rawValue: Int) = values().firstOrNull { it.rawValue == rawValue }
    }
}
