/*
 * Reads and writes a JSON object with five nested members, each handled by its own adapter built
 * once from the Moshi instance. fromJson records in a bit mask which members appeared. If all five
 * are present it calls the five-argument constructor directly. Otherwise it uses a reflective
 * constructor that takes the mask, looked up once and cached. toJson always writes all five names
 * in a fixed order.
 */
package com.obleno.datacollector.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ConfigEndpointsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ConfigEndpoints>() {
  /**
   * Order matters: selectName returns the position of the matched name here, and the fromJson
   * branches and mask bits follow these positions, so profile is branch 0 and bit 0 and
   * selfDeclared is branch 4 and bit 4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("profile", "dynamic", "tracking",
      "polling", "selfDeclared")

  private val profileAdapter: JsonAdapter<ConfigProfile> =
      moshi.adapter(ConfigProfile::class.java, emptySet(), "profile")

  private val dynamicAdapter: JsonAdapter<ConfigDynamic> =
      moshi.adapter(ConfigDynamic::class.java, emptySet(), "dynamic")

  private val trackingAdapter: JsonAdapter<ConfigTracking> =
      moshi.adapter(ConfigTracking::class.java, emptySet(), "tracking")

  private val pollingAdapter: JsonAdapter<ConfigPolling> =
      moshi.adapter(ConfigPolling::class.java, emptySet(), "polling")

  private val selfDeclaredAdapter: JsonAdapter<ConfigSelfDeclared> =
      moshi.adapter(ConfigSelfDeclared::class.java, emptySet(), "selfDeclared")

  /**
   * The reflective constructor is filled on first use; two threads may both look it up, and each
   * stores the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<ConfigEndpoints>? = null

  override fun fromJson(reader: JsonReader): ConfigEndpoints {
    var profile: ConfigProfile? = null
    var dynamic: ConfigDynamic? = null
    var tracking: ConfigTracking? = null
    var polling: ConfigPolling? = null
    var selfDeclared: ConfigSelfDeclared? = null
    // Starts with all bits set; each member read clears its own bit, so a bit still set later
    // marks that member as absent from the JSON.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          profile = profileAdapter.fromJson(reader)
          // An explicit JSON null is rejected with the exception built by Util.unexpectedNull
          // rather than treated as an absent member; the other four branches do the same.
          if (profile == null) {
            throw Util.unexpectedNull("profile", "profile", reader)
          }
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          dynamic = dynamicAdapter.fromJson(reader)
          if (dynamic == null) {
            throw Util.unexpectedNull("dynamic_", "dynamic", reader)
          }
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          tracking = trackingAdapter.fromJson(reader)
          if (tracking == null) {
            throw Util.unexpectedNull("tracking", "tracking", reader)
          }
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          polling = pollingAdapter.fromJson(reader)
          if (polling == null) {
            throw Util.unexpectedNull("polling", "polling", reader)
          }
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          selfDeclared = selfDeclaredAdapter.fromJson(reader)
          if (selfDeclared == null) {
            throw Util.unexpectedNull("selfDeclared", "selfDeclared", reader)
          }
          mask0 = mask0 and 0xffffffef.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and its value must be consumed so the reader is left at the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Clearing the five low bits leaves 0xffffffe0; with only profile and polling present, bits 0
    // and 3 are cleared, the mask is 0xfffffff6, and control falls through to the reflective path.
    if (mask0 == 0xffffffe0.toInt()) {
      // All parameters present, call the primary constructor.
      return ConfigEndpoints(
        profile = profile!!,
        dynamic = dynamic!!,
        tracking = tracking!!,
        polling = polling!!,
        selfDeclared = selfDeclared!!
      )
    }
    // Reflectively invoke the synthetic defaults constructor.
    val localConstructor: Constructor<ConfigEndpoints> = this.constructorRef ?:
        ConfigEndpoints::class.java.getDeclaredConstructor(ConfigProfile::class.java,
        ConfigDynamic::class.java, ConfigTracking::class.java, ConfigPolling::class.java,
        ConfigSelfDeclared::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        .also { this.constructorRef = it }
    // Absent members are passed as null together with the mask, whose set bits tell the synthetic
    // constructor which arguments to ignore; the trailing null fills the marker parameter.
    return localConstructor.newInstance(profile, dynamic, tracking, polling, selfDeclared, mask0,
        /*DefaultConstructorMarker*/null)
  }

  override fun toJson(writer: JsonWriter, value_: ConfigEndpoints?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Each member is written through its own adapter, in the order profile, dynamic, tracking,
    // polling, selfDeclared.
    writer.beginObject()
    writer.name("profile")
    profileAdapter.toJson(writer, value_.profile)
    writer.name("dynamic")
    dynamicAdapter.toJson(writer, value_.dynamic)
    writer.name("tracking")
    trackingAdapter.toJson(writer, value_.tracking)
    writer.name("polling")
    pollingAdapter.toJson(writer, value_.polling)
    writer.name("selfDeclared")
    selfDeclaredAdapter.toJson(writer, value_.selfDeclared)
    writer.endObject()
  }

  /**
   * The capacity 37 is the exact length of the result, GeneratedJsonAdapter(ConfigEndpoints).
   */
  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("ConfigEndpoints").append(')')
    }
}
