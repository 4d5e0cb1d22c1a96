/*
 * Mutable UI state holder; noticeWasHidden starts false.
 */
package io.didomi.sdk.ui

data class UIStateRepository(
    var noticeWasHidden: Boolean = false
)
