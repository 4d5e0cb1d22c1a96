package com.ad.core.utils.common.extension

import android.net.Uri
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Sets the query parameter, replacing any value it had.
 */
fun Uri.addUriParameter(name: String, value: String): Uri {
    val builder = buildUpon().clearQuery()
    queryParameterNames.forEach { key ->
        if (key != name) getQueryParameters(key).forEach { builder.appendQueryParameter(key, it) }
    }
    return builder.appendQueryParameter(name, value).build()
}

/**
 * Appends raw text (e.g. "&a=b") to the uri's string form.
 */
fun Uri.appendString(string: String): Uri? = Uri.parse(toString() + string)

fun Throwable.stackTraceString(): String {
    val writer = StringWriter()
    printStackTrace(PrintWriter(writer))
    return writer.toString()
}
