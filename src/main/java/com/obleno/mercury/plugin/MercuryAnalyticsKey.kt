/*
 * Holds fixed string keys for Mercury analytics values; the text of CLIENT_FIELDS differs from its
 * constant name.
 */
package com.obleno.mercury.plugin

object MercuryAnalyticsKey {
    const val BREAK_MAX_ADS: String = "breakMaxAds"
    const val POD_MAX_DURATION = "podMaxDuration"
    const val META = "meta"
    const val TRIGGER_ACTION = "triggerAction"
    const val CLIENT_FIELDS = "encodedClientFieldsByteArray"
    const val CORRELATION_ID = "correlationId"
}
