package com.obleno.obfuscated.ipc

/**
 * The messages between a companion view and AdCompanionService (Message.what). A request carries
 * the companion id in arg2.
 */
enum class MessageType(val rawValue: Int) {
    MSG_SEND_CLIENT_MESSENGER(0),
    MSG_INITIALIZE_REQUEST(1),
    MSG_INITIALIZE_RESPONSE(2),
    MSG_REGISTER_REQUEST(3),
    MSG_UNREGISTER_REQUEST(4),
    MSG_FIRE_CREATED_VIEW_TRACKINGS_REQUEST(5),
    MSG_FIRE_CLICK_TRACKINGS_REQUEST(6),
    MSG_NOTIFY_MOTION_EVENT_UP_REQUEST(7),
    MSG_ON_CONTENT_FAILURE_TO_LOAD_REQUEST(8),
    MSG_CHECK_FOR_NEW_DATA_REQUEST(9),
    MSG_CHECK_FOR_NEW_DATA_RESPONSE(10)
}
