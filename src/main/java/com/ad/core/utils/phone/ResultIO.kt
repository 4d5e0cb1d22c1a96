package com.ad.core.utils.phone

/**
 * The outcome of an asynchronous call: a success payload or a failure.
 */
sealed class ResultIO<out S, out F> {
    open val failure: F? get() = null

    class Success<S>(val success: S) : ResultIO<S, Nothing>()

    class Failure<F>(override val failure: F) : ResultIO<Nothing, F>()
}
