/*
 * Open base type with no properties, extended by the parameter data classes here.
 */
package com.obleno.interactivead.internal.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
open class Params
