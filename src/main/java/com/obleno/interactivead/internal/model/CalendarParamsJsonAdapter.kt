/*
 * Converts CalendarParams to and from JSON objects with Moshi. Reading walks the object's keys and
 * matches each one to an index in options. It decodes the value with the shared adapter for that
 * type and clears that field's bit in mask0. The final mask decides between the plain constructor
 * and a reflected one that applies the declared defaults. Writing always emits all eleven keys in
 * declaration order.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class CalendarParamsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CalendarParams>() {

    /**
     * Order matters here. selectName returns a position in this list, and each branch and mask bit
     * below is tied to that position, from beginTime at 0 to rFreq at 10.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("beginTime", "endTime",
            "title", "allDay", "relativeOffset", "description", "eventLocation", "availability",
            "mail", "rCount", "rFreq")

    /**
     * There is one adapter per value type, and it is reused by every field of that type: two Longs
     * and seven Strings.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
            emptySet(), "beginTime")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "title")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter(Boolean::class.javaObjectType, emptySet(), "allDay")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "relativeOffset")

    /**
     * The defaults constructor is found once and then reused. Threads that race on the first use
     * may each look it up, and the last write is kept.
     */
    @Volatile
    private var constructorRef: Constructor<CalendarParams>? = null

    /**
     * Each local starts as null whatever the class default is. Defaults are applied only through
     * the mask path below.
     */
    override fun fromJson(reader: JsonReader): CalendarParams {
        var beginTime: Long? = null
        var endTime: Long? = null
        var title: String? = null
        var allDay: Boolean? = null
        var relativeOffset: Int? = null
        var description: String? = null
        var eventLocation: String? = null
        var availability: String? = null
        var mail: String? = null
        var rCount: String? = null
        var rFreq: String? = null
        // mask0 starts with every bit set. Bit i belongs to the key at options index i and is
        // cleared once that key is read, even when its value is null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    beginTime = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    endTime = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    title = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    // "allDay": null clears bit 3 and gives null, while leaving the key out keeps
                    // the bit set so the default false applies.
                    allDay = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    relativeOffset = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    description = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    eventLocation = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    availability = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    mail = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    rCount = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    rFreq = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue consumes nested objects or arrays whole, so unknown keys are
                    // ignored and the loop resumes at the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        @Suppress("LocalVariableName")
        if (mask0 == 0xfffff800.toInt()) {
            @Suppress("UNCHECKED_CAST")
            return CalendarParams(
                    beginTime = beginTime,
                    endTime = endTime,
                    title = title,
                    allDay = allDay,
                    relativeOffset = relativeOffset,
                    description = description,
                    eventLocation = eventLocation,
                    availability = availability,
                    mail = mail,
                    rCount = rCount,
                    rFreq = rFreq
            )
        } else {
            // The Kotlin default-arguments constructor takes the eleven values, then the mask,
            // then a marker. Each set bit makes it use that parameter's declared default instead.
            // For example, JSON with only title gives mask0 = 0xfffffffb, so title is passed
            // through and the rest become null or false.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<CalendarParams> = constructorRef ?: CalendarParams::
            class.java.getDeclaredConstructor(
                    Long::class.javaObjectType,
                    Long::class.javaObjectType,
                    String::class.java,
                    Boolean::class.javaObjectType,
                    Int::class.javaObjectType,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
            @Suppress("NewApi")
            return localConstructor.newInstance(
                    beginTime,
                    endTime,
                    title,
                    allDay,
                    relativeOffset,
                    description,
                    eventLocation,
                    availability,
                    mail,
                    rCount,
                    rFreq,
                    mask0,
                    null
            )
        }
    }

    /**
     * Callers that may hold null need the nullSafe() wrapper, which writes JSON null before this
     * method is reached.
     */
    override fun toJson(writer: JsonWriter, value: CalendarParams?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable " +
                    "values.")
        }
        // Null fields are still routed through the nullable adapters. Whether their keys appear
        // depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("beginTime")
        nullableLongAdapter.toJson(writer, value.beginTime)
        writer.name("endTime")
        nullableLongAdapter.toJson(writer, value.endTime)
        writer.name("title")
        nullableStringAdapter.toJson(writer, value.title)
        writer.name("allDay")
        nullableBooleanAdapter.toJson(writer, value.allDay)
        writer.name("relativeOffset")
        nullableIntAdapter.toJson(writer, value.relativeOffset)
        writer.name("description")
        nullableStringAdapter.toJson(writer, value.description)
        writer.name("eventLocation")
        nullableStringAdapter.toJson(writer, value.eventLocation)
        writer.name("availability")
        nullableStringAdapter.toJson(writer, value.availability)
        writer.name("mail")
        nullableStringAdapter.toJson(writer, value.mail)
        writer.name("rCount")
        nullableStringAdapter.toJson(writer, value.rCount)
        writer.name("rFreq")
        nullableStringAdapter.toJson(writer, value.rFreq)
        writer.endObject()
    }

    /**
     * A capacity of 36 is the exact length of the result: 21 + 14 + 1 characters.
     */
    override fun toString(): String {
        return buildString(36) {
            append("GeneratedJsonAdapter(").append("CalendarParams").append(')')
        }
    }

}
