/*
 * Converts SendEmailParams to and from a JSON object with the string keys "email", "content" and
 * "subject", reading and writing all three through one nullable String adapter. fromJson tracks
 * which keys were present in mask0. It uses the primary constructor only when all three were seen;
 * otherwise it uses a cached reflective constructor that applies the declared defaults to the
 * missing properties.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SendEmailParamsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SendEmailParams>() {

    private val options: JsonReader.Options = JsonReader.Options.of("email", "content", "subject")

    /**
     * One adapter serves all three properties because they share the same type and carry no
     * qualifier.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "email")

    @Volatile
    private var constructorRef: Constructor<SendEmailParams>? = null

    override fun fromJson(reader: JsonReader): SendEmailParams {
        var email: String? = null
        var content: String? = null
        var subject: String? = null
        // Starts with every bit set. Each recognised key clears its own bit, and any bit still set
        // later tells the defaults constructor to use that parameter's default.
        var mask0: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // email
                    email = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0.inv() - '\u0001'.code
                }
                1 -> {
                    // content
                    content = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0.inv() - '\u0002'.code
                }
                2 -> {
                    // subject
                    subject = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0.inv() - '\u0004'.code
                }
            }
        }
        reader.endObject()

        // For example, {"email":"a","subject":null} clears bits 0 and 2, giving -6 rather than -8.
        // So content takes its default, while subject is set to the explicit null.
        if (mask0 == 0.inv() - 7) {
            return SendEmailParams(
                email = email,
                content = content,
                subject = subject
            )
        }

        val localConstructorRef = constructorRef
        val constructor: Constructor<SendEmailParams> = localConstructorRef
            ?: SendEmailParams::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }

        return constructor.newInstance(email, content, subject, mask0, null)
    }

    /**
     * A null value_ throws instead of writing a JSON null. Each key's name is passed to the writer
     * even when its value is null.
     */
    override fun toJson(writer: JsonWriter, value_: SendEmailParams?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.name("content")
        stringAdapter.toJson(writer, value_.content)
        writer.name("subject")
        stringAdapter.toJson(writer, value_.subject)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(SendEmailParams)"
    }
}
