/*
 * Reads and writes BrowseParams with Moshi; url is the only key it knows, and that key is
 * required.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class BrowseParamsJsonAdapter(
		moshi: Moshi
) : JsonAdapter<BrowseParams>() {
	private val options: JsonReader.Options = JsonReader.Options.of("url")
	private val urlAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "url")
	override fun toString(): String {
		return buildString(34) {
			append("GeneratedJsonAdapter(").append("BrowseParams").append(')')
		}
	}

	/**
	 * Unknown keys are skipped. A JSON null url throws unexpectedNull inside the loop, while an
	 * absent url throws missingProperty after the object closes. If url appears twice, the last
	 * value wins.
	 */
	override fun fromJson(reader: JsonReader): BrowseParams {
		var url: String? = null
		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				0 -> url = urlAdapter.fromJson(reader) ?:
						throw Util.unexpectedNull("url", "url", reader)
				-1 -> {
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		return BrowseParams(
				url = url ?: throw Util.missingProperty("url", "url", reader)
		)
	}

	/**
	 * Writes exactly one key, url; a null value throws instead of being written as JSON null.
	 */
	override fun toJson(writer: JsonWriter, value: BrowseParams?): Unit {
		if (value == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("url")
		urlAdapter.toJson(writer, value.url)
		writer.endObject()
	}
}
