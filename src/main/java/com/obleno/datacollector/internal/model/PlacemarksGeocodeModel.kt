/*
 * Holds one reverse-geocoded place as optional address parts and converts it both ways with the
 * Tracking.PlacemarksGeocode protobuf message. JSON with capitalized keys maps onto the
 * constructor. protoStructure builds a message from the model, and instanceFromProtoStructure
 * rebuilds a model from a message. A null scalar stays unset in the message and comes back as
 * null. A null list is left empty in the message and comes back as an empty list, not null.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Tracking
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlacemarksGeocodeModel(
    @Json(name = "Name") val name: String?,
    @Json(name = "SubLocality") val subLocality: String?,
    @Json(name = "Locality") val locality: String?,
    @Json(name = "Country") val country: String?,
    @Json(name = "CountryCode") val countryCode: String?,
    @Json(name = "PostalCode") val postalCode: String?,
    @Json(name = "Thoroughfare") val thoroughfare: String?,
    @Json(name = "SubThoroughfare") val subThoroughfare: String?,
    @Json(name = "AdministrativeArea") val administrativeArea: String?,
    @Json(name = "SubAdministrativeArea") val subAdministrativeArea: String?,
    @Json(name = "FormattedAddressLines") val formattedAddressLines: List<String>?,
    @Json(name = "InlandWater") val inlandWater: String?,
    @Json(name = "Ocean") val ocean: String?,
    @Json(name = "AreasOfInterest") val areasOfInterest: List<String>?
) {

 /**
  * Builds a new message on every read, copying only the non-null fields. Any exception while
  * building makes the getter return null instead of throwing, so callers must handle a null
  * result.
  */
 val protoStructure: Tracking.PlacemarksGeocode?
        get() {
            var pgBuilder: Tracking.PlacemarksGeocode? = null
            try {
                val builder: Tracking.PlacemarksGeocode.Builder = Tracking.PlacemarksGeocode.newBuilder()

                // The null checks are needed because protobuf builder setters throw a
                // NullPointerException on null. Skipping a field leaves it unset, so hasName() is
                // false when the message is read back.
                if (name != null){
                    builder.name = name
                }

                if (subLocality != null){
                    builder.subLocality = subLocality
                }

                if (locality != null){
                    builder.locality = locality
                }

                if (country != null){
                    builder.country = country
                }

                if (countryCode != null){
                    builder.countryCode = countryCode
                }

                if (postalCode != null){
                    builder.postalCode = postalCode
                }

                if (thoroughfare != null){
                    builder.thoroughfare = thoroughfare
                }

                if (subThoroughfare != null){
                    builder.subThoroughfare = subThoroughfare
                }

                if (administrativeArea != null){
                    builder.administrativeArea = administrativeArea
                }

                if (subAdministrativeArea != null){
                    builder.subAdministrativeArea = subAdministrativeArea
                }

                // Repeated fields are appended one element at a time in list order. For example,
                // ["1 Main St", "Springfield"] becomes entries 0 and 1. A null list adds nothing,
                // the same as an empty one.
                val formattedAddressLines = formattedAddressLines
                if (formattedAddressLines != null) {
                    for (addrLine in formattedAddressLines) {
                        builder.addFormattedAddressLines(addrLine)
                    }
                }

                if (inlandWater != null){
                    builder.inlandWater = inlandWater
                }

                if (ocean != null){
                    builder.ocean = ocean
                }

                val areOfInterest = areasOfInterest
                if (areOfInterest != null) {
                    for (aoi in areOfInterest) {
                        builder.addAreasOfInterest(aoi)
                    }
                }

               pgBuilder = builder.build()
            } catch (e: Exception) {
                // NOP
            }
                return pgBuilder
        }

    companion object {

        /**
         * Reverses protoStructure. Each scalar field is read through its has-check, so an unset
         * field yields null rather than the protobuf default empty string.
         */
        fun instanceFromProtoStructure(placemarksGeocode: Tracking.PlacemarksGeocode): PlacemarksGeocodeModel {

            // Example: for a message with only locality set, name is null here, although
            // placemarksGeocode.name would return an empty string.
            val name = when (placemarksGeocode.hasName()) {
                true -> placemarksGeocode.name
                else -> null
            }

            val subLocality = when (placemarksGeocode.hasSubLocality()) {
                true -> placemarksGeocode.subLocality
                else -> null
            }

            val locality = when (placemarksGeocode.hasLocality()) {
                true -> placemarksGeocode.locality
                else -> null
            }

            val country = when (placemarksGeocode.hasCountry()) {
                true -> placemarksGeocode.country
                else -> null
            }

            val countryCode = when (placemarksGeocode.hasCountryCode()) {
                true -> placemarksGeocode.countryCode
                else -> null
            }

            val postalCode = when (placemarksGeocode.hasPostalCode()) {
                true -> placemarksGeocode.postalCode
                else -> null
            }

            val thoroughfare = when (placemarksGeocode.hasThoroughfare()) {
                true -> placemarksGeocode.thoroughfare
                else -> null
            }

            val subThoroughfare = when (placemarksGeocode.hasSubThoroughfare()) {
                true -> placemarksGeocode.subThoroughfare
                else -> null
            }

            val administrativeArea = when (placemarksGeocode.hasAdministrativeArea()) {
                true -> placemarksGeocode.administrativeArea
                else -> null
            }

            val subAdministrativeArea = when (placemarksGeocode.hasSubAdministrativeArea()) {
                true -> placemarksGeocode.subAdministrativeArea
                else -> null
            }

            // Repeated fields have no has-check. An absent list comes back empty, so a null list
            // is non-null after a round trip.
            val formattedAddressLines = placemarksGeocode.formattedAddressLinesList

            val inlandWater = when (placemarksGeocode.hasInlandWater()) {
                true -> placemarksGeocode.inlandWater
                else -> null
            }

            val ocean = when (placemarksGeocode.hasOcean()) {
                true -> placemarksGeocode.ocean
                else -> null
            }

            val areasOfInterest = placemarksGeocode.areasOfInterestList

            // Arguments are positional and must follow the constructor order exactly. Most
            // parameters are String?, so swapping two of them would still compile.
            return PlacemarksGeocodeModel(
                name,
                subLocality,
                locality,
                country,
                countryCode,
                postalCode, thoroughfare, subThoroughfare, administrativeArea, subAdministrativeArea, formattedAddressLines, inlandWater, ocean, areasOfInterest
            )
        }
    }
}
