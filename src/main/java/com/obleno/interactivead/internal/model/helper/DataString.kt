/*
 * Declares DataString, a Moshi qualifier annotation retained at runtime for reflection.
 */
package com.obleno.interactivead.internal.model.helper

import com.squareup.moshi.JsonQualifier

@Retention(AnnotationRetention.RUNTIME)
@JsonQualifier
annotation class DataString
