package fr.synonia.nrj.models.callbacks

/**
 * The answer of an API call made with `responseAPiWithCallback`: the parsed body, or the failure (the
 * Throwable, or the okhttp3 Response of an HTTP error) with a message.
 */
abstract class CustomRetrofitCallBack<T> {
    abstract fun onResponse(response: T?)

    abstract fun onFail(error: Any, msg: String)
}
