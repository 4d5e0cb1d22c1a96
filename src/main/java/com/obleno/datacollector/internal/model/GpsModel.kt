/*
 * Holds one GPS reading and converts it to and from the Tracking.Gps protobuf message, while the
 * annotation lets Moshi generate its JSON adapter. The optional accuracy and provider values
 * become null when unset in the message and are only set on the builder when non-null.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Tracking
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GpsModel(
  val lat: Double,
  val long: Double,
  val alt: Double,
  val speed: Double,
  val epoch: Long,
  val hAccuracy: Double,
  val vAccuracy: Double?,
  val provider: String?,
  val placemarksGeocode: List<PlacemarksGeocodeModel>?) {

  companion object {
    /**
     * Optional fields are read only when hasX reports them set, so an unset field becomes null
     * instead of the proto default; placemarksGeocode always comes back as a list, possibly empty.
     */
    fun instanceFromProtoStructure(gps: Tracking.Gps): GpsModel {
      return GpsModel(lat = gps.lat, long = gps.`long`, alt = gps.alt,
          speed = gps.speed, hAccuracy = gps.hAccuracy, epoch = gps.epoch,
          vAccuracy = if(gps.hasVAccuracy()) gps.vAccuracy else null,
          provider = if(gps.hasProvider()) gps.provider else null,
          placemarksGeocode = gps.placemarksGeocodeList.map { PlacemarksGeocodeModel
              .instanceFromProtoStructure(it) })
    }
  }

  /**
   * Returns null instead of throwing if any builder step fails, and silently drops placemarks
   * whose protoStructure is null.
   */
  fun getProtoStructure(): Tracking.Gps? {
    return try {
      val gpsBuilder = Tracking.Gps.newBuilder().setLat(lat).setLong(long)
          .setAlt(alt).setSpeed(speed).setEpoch(epoch).setHAccuracy(hAccuracy)

      if (vAccuracy != null) {
        gpsBuilder.setVAccuracy(vAccuracy)
      }

      if (provider != null) {
        gpsBuilder.setProvider(provider)
      }

      placemarksGeocode?.forEach { model ->
        val placemark = model.protoStructure
        if (placemark != null) {
          gpsBuilder.addPlacemarksGeocode(placemark)
        }
      }

      gpsBuilder.build()
    } catch (e: Exception) {
      null
    }
  }
}
