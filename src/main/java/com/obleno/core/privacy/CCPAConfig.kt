/*
 * Holds three CCPA consent flags, each defaulting to not applicable, and packs them into one
 * string.
 */
package com.obleno.core.privacy

/**
 * CCPA privacy configuration.
 */
data class CCPAConfig @JvmOverloads constructor(
    val explicitNotice: CCPAConsent = CCPAConsent.NOT_APPLICABLE,
    val optOut: CCPAConsent = CCPAConsent.NOT_APPLICABLE,
    val lspa: CCPAConsent = CCPAConsent.NOT_APPLICABLE
) {
    companion object

    /**
     * The defaults yield "1---", and YES, NO, YES yields "1YNY".
     */
    fun stringValue(): String {
        return "1${explicitNotice.rawValue}${optOut.rawValue}${lspa.rawValue}"
    }
}
