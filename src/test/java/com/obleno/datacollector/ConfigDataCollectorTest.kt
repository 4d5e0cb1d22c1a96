/*
 * Checks that the collector's zero-config section parses with Moshi and that absent fields take
 * the constructor defaults.
 */
package com.obleno.datacollector

import com.obleno.datacollector.config.*
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Test

class ConfigDataCollectorTest {

    @Test
    fun zeroConfigSectionParsesWithDefaultsForMissingFields() {
        val section = """{"enabled":true,"baseURL":"http://127.0.0.1:8765/collector","endpoints":{
            "dynamic":{"enabled":true,"accelerometer":{"frequency":50},"cycleInterval":1800},
            "polling":{"dataFormat":"protobuf"},"tracking":{}}}"""
        val config = Moshi.Builder().build().adapter(ConfigDataCollector::class.java).fromJson(section)
        // Only dynamic and polling differ from the defaults here: the integer 1800 becomes 1800.0,
        // and the empty tracking object must equal the default one.
        assertEquals(ConfigDataCollector(true, "http://127.0.0.1:8765/collector", ConfigEndpoints(
            dynamic = ConfigDynamic(enabled = true, cycleInterval = 1800.0, accelerometer = ConfigAccelerometer(50)),
            polling = ConfigPolling(dataFormat = DataFormatEnum.PROTOBUF)
        )), config)
        // An empty object must equal the no-argument constructor.
        assertEquals(ConfigDataCollector(), Moshi.Builder().build().adapter(ConfigDataCollector::class.java).fromJson("{}"))
    }
}
