package com.obleno.core.privacy

/**
 * :nodoc:
 * [Used to indicate if the user gave his consent for CCPA]
 */
enum class CCPAConsent(val rawValue: String) {
    /** CCPA is not applicable. */
    NOT_APPLICABLE("-"),
    /** The user gave his consent.*/
    YES("Y"),
    /** The user denied his consent.*/
    NO("N");
}
