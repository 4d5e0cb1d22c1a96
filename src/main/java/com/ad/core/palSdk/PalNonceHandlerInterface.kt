/*
 * Supplies the nonce for an ad request, or null when there is none.
 */
package com.ad.core.palSdk

interface PalNonceHandlerInterface {
    fun getNonce(): String?
}
