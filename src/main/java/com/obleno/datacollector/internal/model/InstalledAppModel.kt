/*
 * Holds an app name with an optional installed flag and converts it to and from the
 * Profile.InstalledApp protobuf message, keeping an unset flag as null in both directions.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Profile
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InstalledAppModel(val name: String, val installed: Boolean?) {
  companion object ProtoFactory {
    fun instanceFromProtoStructure(installedApp: Profile.InstalledApp): InstalledAppModel {
      // hasInstalled tells an unset flag apart from false, so an unset flag becomes null here
      // instead of false.
      val installed: Boolean? = if (installedApp.hasInstalled()) installedApp.installed else null
      return InstalledAppModel(name = installedApp.name, installed = installed)
    }
  }

  val protoStructure: Profile.InstalledApp?
    get() = try {
      val installedBuilder = Profile.InstalledApp.newBuilder().setName(name)
      installed?.let { installedBuilder.setInstalled(it) }
      installedBuilder.build()
    } catch (e: Exception) {
      null
    }
}
