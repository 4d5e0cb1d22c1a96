/*
 * Pairs a list of trigger keywords with an action parsed from JSON, and gives each instance a
 * numeric id that JSON never reads or writes.
 */
package com.obleno.interactivead.internal.model

import androidx.annotation.VisibleForTesting
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class MultipleKeyWordParams(
    @Transient val id: Int = IdCounter.getNewId(),
    @Json(name = "triggerKeyword")
    val triggerKeyword: List<String>,
    @Json(name = "actionType")
    val action: ActionTypeData
) {
    companion object IdCounter {
        @VisibleForTesting
        internal var currentInt: Int = 0

        /**
         * The pre-increment makes the first id 1. All instances share this counter, and tests can
         * set it, so resetting it can repeat ids.
         */
        private fun getNewId() = ++currentInt
    }
}
