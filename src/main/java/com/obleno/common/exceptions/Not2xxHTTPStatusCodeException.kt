/*
 * Exception carrying the non-2xx HTTP status code of a response along with its message.
 */
package com.obleno.common.exceptions

import androidx.annotation.Keep

@Keep
class Not2xxHTTPStatusCodeException(override val message: String?, public val httpStatusCode: Int) : Exception(message) {
}
