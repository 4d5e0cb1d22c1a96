/*
 * Reads and writes ConfigDynamic as a JSON object with seven fixed keys, handing each value to a
 * Moshi adapter obtained once at construction. fromJson walks the object and records in a bit mask
 * which keys it saw. If every key appeared, it calls the primary constructor directly. Otherwise
 * it calls Kotlin's synthetic defaults constructor, which it finds once by reflection and then
 * caches, so missing properties take their declared defaults. toJson always writes all seven keys
 * in the same order.
 */
package com.obleno.datacollector.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ConfigDynamicJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ConfigDynamic>() {
  /**
   * Option index n is both the selectName result handled in fromJson and mask bit n, so this order
   * must match the when branches and the constructor parameter order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("enabled",
      "dataFormat",
      "maxUploadSamplesCount",
      "collectDuration",
      "cycleInterval",
      "accelerometer",
      "gyroscope")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "enabled")

  private val dataFormatEnumAdapter: JsonAdapter<DataFormatEnum> =
      moshi.adapter(DataFormatEnum::class.java, emptySet(), "dataFormat")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "maxUploadSamplesCount")

  /**
   * Shared by both Double properties, collectDuration and cycleInterval.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
      "collectDuration")

  private val configAccelerometerAdapter: JsonAdapter<ConfigAccelerometer> =
      moshi.adapter(ConfigAccelerometer::class.java, emptySet(), "accelerometer")

  private val configGyroscopeAdapter: JsonAdapter<ConfigGyroscope> =
      moshi.adapter(ConfigGyroscope::class.java, emptySet(), "gyroscope")

  /**
   * Filled by the first fromJson call that lacks some key; volatile so other threads see the
   * cached constructor, and a race at worst repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<ConfigDynamic>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("ConfigDynamic").append(')')
    }

  override fun fromJson(reader: JsonReader): ConfigDynamic {
    // Placeholder values: for any key not read, its mask bit stays set and the defaults
    // constructor ignores the placeholder in favour of the declared default.
    var enabled: Boolean? = false
    var dataFormat: DataFormatEnum? = null
    var maxUploadSamplesCount: Int? = 0
    var collectDuration: Double? = 0.0
    var cycleInterval: Double? = 0.0
    var accelerometer: ConfigAccelerometer? = null
    var gyroscope: ConfigGyroscope? = null
    // All bits start set and reading option n clears bit n; for example, reading only enabled and
    // gyroscope clears bits 0 and 6.
    var mask: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> { // enabled
          // An explicit JSON null throws rather than falling back to the default; a repeated key
          // overwrites the earlier value and clears the same bit again.
          enabled = booleanAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("enabled", "enabled", reader)
          mask = mask and 0xFFFFFFFE.toInt()
        }
        1 -> { // dataFormat
          dataFormat = dataFormatEnumAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("dataFormat", "dataFormat", reader)
          mask = mask and 0xFFFFFFFD.toInt()
        }
        2 -> { // maxUploadSamplesCount
          maxUploadSamplesCount = intAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("maxUploadSamplesCount", "maxUploadSamplesCount", reader)
          mask = mask and 0xFFFFFFFB.toInt()
        }
        3 -> { // collectDuration
          collectDuration = doubleAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("collectDuration", "collectDuration", reader)
          mask = mask and 0xFFFFFFF7.toInt()
        }
        4 -> { // cycleInterval
          cycleInterval = doubleAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("cycleInterval", "cycleInterval", reader)
          mask = mask and 0xFFFFFFEF.toInt()
        }
        5 -> { // accelerometer
          accelerometer = configAccelerometerAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("accelerometer", "accelerometer", reader)
          mask = mask and 0xFFFFFFDF.toInt()
        }
        6 -> { // gyroscope
          gyroscope = configGyroscopeAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("gyroscope", "gyroscope", reader)
          mask = mask and 0xFFFFFFBF.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xFFFFFF80 has exactly the low seven bits clear, meaning every key was read at least once,
    // so all the casts below succeed.
    if (mask == 0xFFFFFF80.toInt()) {
      // All parameters specified, so we won't need to call the constructor below that has many default values.
      return ConfigDynamic(
          enabled = enabled as Boolean,
          dataFormat = dataFormat as DataFormatEnum,
          maxUploadSamplesCount = maxUploadSamplesCount as Int,
          collectDuration = collectDuration as Double,
          cycleInterval = cycleInterval as Double,
          accelerometer = accelerometer as ConfigAccelerometer,
          gyroscope = gyroscope as ConfigGyroscope
      )
    }

    // The argument types mirror the defaults constructor: the seven properties in declaration
    // order, then the Int mask and the marker, so changing ConfigDynamic's properties requires
    // changing this list.
    val localConstructor: Constructor<ConfigDynamic> = this.constructorRef ?:
        ConfigDynamic::class.java.getDeclaredConstructor(Boolean::class.java,
            DataFormatEnum::class.java,
            Int::class.java,
            Double::class.java,
            Double::class.java,
            ConfigAccelerometer::class.java,
            ConfigGyroscope::class.java,
            Int::class.java,
            Util.DEFAULT_CONSTRUCTOR_MARKER).apply {
        this@ConfigDynamicJsonAdapter.constructorRef = this
      }
    // The trailing null fills the marker parameter; each set mask bit selects the declared default
    // for its property.
    return localConstructor.newInstance(
        enabled,
        dataFormat,
        maxUploadSamplesCount,
        collectDuration,
        cycleInterval,
        accelerometer,
        gyroscope,
        mask,
        null
    )
  }

  /**
   * Writes every property, defaults included, so output read back by fromJson always takes the
   * direct constructor path.
   */
  override fun toJson(writer: JsonWriter, value_: ConfigDynamic?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("enabled")
    booleanAdapter.toJson(writer, value_.enabled)
    writer.name("dataFormat")
    dataFormatEnumAdapter.toJson(writer, value_.dataFormat)
    writer.name("maxUploadSamplesCount")
    intAdapter.toJson(writer, value_.maxUploadSamplesCount)
    writer.name("collectDuration")
    doubleAdapter.toJson(writer, value_.collectDuration)
    writer.name("cycleInterval")
    doubleAdapter.toJson(writer, value_.cycleInterval)
    writer.name("accelerometer")
    configAccelerometerAdapter.toJson(writer, value_.accelerometer)
    writer.name("gyroscope")
    configGyroscopeAdapter.toJson(writer, value_.gyroscope)
    writer.endObject()
  }
}
