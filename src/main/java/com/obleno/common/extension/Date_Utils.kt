/*
 * Converts between strings and dates in ISO-8601-style form, returning null rather than throwing
 * when parsing or formatting fails.
 */
package com.obleno.common.extension

import androidx.annotation.Keep

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Keep
fun String.dateFromIso8601(): Date?
{
    var parsedDate:Date? = null

    // A fresh formatter is made on each call, so no instance is shared between threads; Locale.US
    // keeps digits ASCII.
    val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US)
    try {
        // Input without the '.' before the milliseconds fails here and yields null.
        parsedDate = dateFormatter.parse(this)
    } catch (ex: Exception) {
    }

    return parsedDate
}

@Keep
fun Date.toIso8601(): String?
{
    var formattedString:String? = null

    // The date is formatted in the device's default time zone.
    val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US)
    try {
        formattedString = dateFormatter.format(this)
    } catch (ex: Exception) {
    }

    return formattedString
}
