/*
 * Reads and writes PermissionParams as a JSON object with a single "list" key that holds an array
 * of strings, and passes the array to a List<String> adapter obtained from Moshi. fromJson records
 * in mask0 whether "list" appeared. If it did, the primary constructor is called. If not, a cached
 * reflective constructor receives the mask, so the default declared in PermissionParams is used
 * for list.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PermissionParamsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PermissionParams>() {

    /**
     * selectName returns 0 for "list" and -1 for any other name, which is then skipped together
     * with its value.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("list")

    private val listAdapter: JsonAdapter<List<String>?> = moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "list")

    @Volatile
    private var constructorRef: Constructor<PermissionParams>? = null

    override fun fromJson(reader: JsonReader): PermissionParams {
        var list: List<String>? = null
        var mask0: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // list
                    list = listAdapter.fromJson(reader)
                    // 0.inv() - 1 is -2, so this clears bit 0. An explicit JSON null also clears
                    // it, which passes null to the constructor rather than the default.
                    mask0 = mask0 and 0.inv() - 1
                }
            }
        }
        reader.endObject()

        // mask0 equals -2 only when "list" was read; otherwise it is still -1, whose set bit 0
        // tells the defaults constructor to use the default for list.
        if (mask0 == 0.inv() - 1) {
            return PermissionParams(
                list = list
            )

        } else {
            val localConstructorRef = constructorRef
            val constructor: Constructor<PermissionParams> = localConstructorRef
                ?: PermissionParams::class.java.getDeclaredConstructor(List::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }

            return constructor.newInstance(list, mask0, null)
        }

    }


    override fun toJson(writer: JsonWriter, value_: PermissionParams?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("list")
        listAdapter.toJson(writer, value_.list)
        writer.endObject()

    }


    override fun toString(): String {
        return "GeneratedJsonAdapter(PermissionParams)"
    }
}
