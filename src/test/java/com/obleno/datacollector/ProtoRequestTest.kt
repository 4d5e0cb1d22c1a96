/*
 * Round-trips the collector's request models through protobuf bytes. Each test fills a model,
 * serialises its protoStructure with toByteArray, and parses the bytes back with the generated
 * parser. It then rebuilds the model from the parsed message and compares it with the original, so
 * a field lost in either direction makes the assertion fail.
 */
package com.obleno.datacollector

import com.obleno.core.privacy.GDPRConsent
import com.obleno.datacollector.internal.model.*
import com.obleno.datacollector.internal.proto.messages.Profile
import com.obleno.datacollector.internal.proto.messages.Tracking
import org.junit.Assert.assertEquals
import org.junit.Test

class ProtoRequestTest {

    /**
     * The consent field carries the raw value of NOT_APPLICABLE.
     */
    private val consent = GDPRConsent.NOT_APPLICABLE.rawValue

    @Test
    fun profileRequestCarriesEveryFieldThroughProtoBytes() {
        // All optional fields are set, including nested models and lists, so each one has to come
        // back from the proto message.
        val request = ProfileRequestModel(
            "listener", true, "player", "install", 3, "7.1", 1700000000000L, consent,
            bundleId = "fr.synonia.nrj", bundleVersion = "5.2", deviceName = "Pixel",
            storageInfo = StorageInfoModel(1L, 2L, 3L, 4L),
            battery = BatteryModel(0.5, "discharging", false),
            bluetooth = BluetoothModel("on", "Headset", true,
                listOf(BluetoothDeviceModel("Headset", "00:11", "a2dp", "audio", true))),
            wifi = WifiModel(true, "connected", "home"),
            carrier = CarrierModel("Orange", "fr", "20801"),
            locale = LocaleModel("fr_FR", "fr", "FR", "EUR", 3600, "+01:00"),
            brightness = 0.8, device = "sailfish", output = OutputModel(0.3, true), micStatus = 1,
            model = "Pixel", manufacturer = "Google", board = "msm", brand = "google",
            product = "sailfish", osVersion = "14",
            sensors = listOf(SensorModel(1, "acc", true, "Accel", "Bosch", 2, 0.1, 0.01, 5000,
                19.6, 300, 100, 200000, 0)),
            installedApps = listOf(InstalledAppModel("com.example", true))
        )
        // The !! fails the test if protoStructure is null.
        val bytes = request.protoStructure!!.toByteArray()
        assertEquals(request, ProfileRequestModel.instanceFromProtoStructure(Profile.ProfileRequest.parseFrom(bytes)))
    }

    @Test
    fun trackingRequestCarriesEveryFieldThroughProtoBytes() {
        val placemark = PlacemarksGeocodeModel("Home", "Centre", "Paris", "France", "FR", "75001",
            "Rue de Rivoli", "1", "IDF", "Paris", listOf("1 Rue de Rivoli", "75001 Paris"),
            "Seine", "Atlantic", listOf("Louvre"))
        // The GPS part carries a placemark whose own two lists must come back as well.
        val request = TrackingRequestModel("listener", false, "player", "install", 3, "7.1",
            1700000000000L, consent,
            GpsModel(48.86, 2.34, 35.0, 1.5, 1700000000L, 5.0, 3.0, "gps", listOf(placemark)))
        val bytes = request.protoStructure!!.toByteArray()
        // Parsing goes through the generated TrackingRequest type before the model is rebuilt, so
        // the comparison covers the byte form and not just the in-memory message.
        assertEquals(request, TrackingRequestModel.instanceFromProtoStructure(Tracking.TrackingRequest.parseFrom(bytes)))
    }
}
