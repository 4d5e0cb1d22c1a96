/*
 * Holds five config sections for Moshi's generated adapter; any section missing from the JSON
 * falls back to its no-argument default instance.
 */
package com.obleno.datacollector.config

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConfigEndpoints(
  val profile: ConfigProfile = ConfigProfile(),
  val dynamic: ConfigDynamic = ConfigDynamic(),
  val tracking: ConfigTracking = ConfigTracking(),
  val polling: ConfigPolling = ConfigPolling(),
  val selfDeclared: ConfigSelfDeclared = ConfigSelfDeclared(),
)
