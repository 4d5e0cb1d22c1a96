package fr.synonia.nrj.rest

import fr.synonia.nrj.models.callbacks.CustomRetrofitCallBack
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Runs the call in the background and answers on the main thread: the parsed body to `onResponse`;
 * an HTTP error (its okhttp3 Response) or a failure (its Throwable) to `onFail`.
 */
fun <T> Call<T>.responseAPiWithCallback(cb: CustomRetrofitCallBack<T>) {
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            if (response.isSuccessful) cb.onResponse(response.body())
            else cb.onFail(response.raw(), "HTTP ${response.code()} ${call.request().url()}")
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            cb.onFail(t, t.message ?: call.request().url().toString())
        }
    })
}

/** Runs the call on this thread: the parsed body, or null on an HTTP error. */
fun <T> Call<T>.getApiResult(): T? = execute().body()
