/*
 * Callbacks a purposes screen uses to report dismissal and a left click.
 */
package io.didomi.sdk.purpose

internal interface OnPurposesListener {
    fun onPurposesDismissed()
    fun onPurposeLeftClicked()
}
