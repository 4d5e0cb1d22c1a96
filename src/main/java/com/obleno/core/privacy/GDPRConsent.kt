package com.obleno.core.privacy

/**
 * :nodoc:
 * [Used to indicate if the user gave his consent for GDPR]
 */
enum class GDPRConsent(val rawValue: String) {
    /** GDPR consent is not applicable. */
    NOT_APPLICABLE("NOT_APPLICABLE"),

    /** The user was not asked yet. */
    NOT_ASKED("NOT_ASKED"),
    /** The user granted his consent. */
    GRANTED("GRANTED"),
    /** The user denied his consent. */
    DENIED("DENIED");

    /**
     * Only GRANTED and DENIED give a value; NOT_APPLICABLE and NOT_ASKED both give null.
     */
    fun stringValue(): String? {
        return when (this) {
            NOT_APPLICABLE -> null
            NOT_ASKED -> null
            GRANTED -> "true"
            DENIED -> "false"
        }
    }
}
