/*
 * Holds GDPR and CCPA consent strings, serialised by Moshi under "GDPRConsentValue" and
 * "CCPAConsentValue", and converts them to and from the Common.PrivacyRegulations protobuf message
 * in both directions.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Common
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PrivacyRegulationsModel @JvmOverloads constructor(
    @Json(name = "GDPRConsentValue")
    var gdprConsentValue: String? = null,
    @Json(name = "CCPAConsentValue")
    var ccpaConsentValue: String? = null
) {

    companion object {
        fun instanceFromProtoStructure(privacyRegulations: Common.PrivacyRegulations): PrivacyRegulationsModel {
            // The has-checks turn a field that is not set in the message into null instead of the
            // message's default value.
            val gdprConsentValue = if (privacyRegulations.hasGDPRConsentValue()) privacyRegulations.gdprConsentValue else null
            val ccpaConsentValue = if (privacyRegulations.hasCCPAConsentValue()) privacyRegulations.ccpaConsentValue else null

            return PrivacyRegulationsModel(gdprConsentValue, ccpaConsentValue)
        }
    }

    /**
     * Builds a new message on each access and leaves null fields unset, so a model with both
     * fields null yields an empty message. Any exception during building makes this return null.
     */
    val protoStructure: Common.PrivacyRegulations? get() {
        return try {
            val builder = Common.PrivacyRegulations.newBuilder()

            gdprConsentValue?.let { builder.setGDPRConsentValue(it) }
            ccpaConsentValue?.let { builder.setCCPAConsentValue(it) }

            builder.build()
        } catch (e: Exception) {
            null
        }
    }

}
