/*
 * Kinds of interactivity event delivered to InteractivityListener, covering skipping and extending
 * an ad.
 */
package com.obleno.interactivead

enum class InteractivityEvent {
    AD_WILL_BE_SKIPPED,
    SKIP_AD,
    EXTEND_AD
}
