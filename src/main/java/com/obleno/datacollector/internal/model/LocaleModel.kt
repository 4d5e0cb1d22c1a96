/*
 * Holds the locale, lang, country, currency, dstOffset and gmt values and copies each one directly
 * to and from the matching field of the Profile.Locale protobuf message.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Profile
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LocaleModel(
  val locale: String,
  val lang: String,
  val country: String,
  val currency: String,
  val dstOffset: Int,
  val gmt: String) {

  companion object ProtoFactory {
    fun instanceFromProtoStructure(locale: Profile.Locale): LocaleModel = LocaleModel(
        locale = locale.locale, lang = locale.lang, country = locale.country,
        currency = locale.currency, dstOffset = locale.dstOffset, gmt = locale.gmt
    )
  }

  /**
   * The message is rebuilt on every read, and any exception during building returns null instead
   * of reaching the caller.
   */
  val protoStructure: Profile.Locale?
    get() = try {
      Profile.Locale.newBuilder()
          .setLocale(locale)
          .setLang(lang)
          .setCountry(country)
          .setCurrency(currency)
          .setDstOffset(dstOffset)
          .setGmt(gmt)
          .build()
    } catch (e: Exception) {
      null
    }
}
