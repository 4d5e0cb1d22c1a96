package fr.synonia.nrj.rest

import fr.synonia.nrj.models.callbacks.CustomRetrofitCallBack
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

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

/**
 * Runs the call on a thread of its own (Android refuses network calls on the main thread) and waits for it:
 * the parsed body, or null on an HTTP error; a failed call throws its exception here.
 */
fun <T> Call<T>.getApiResult(): T? {
    val task = FutureTask { execute().body() }
    Thread(task).start()
    return try {
        task.get()
    } catch (e: ExecutionException) {
        throw e.cause ?: e
    }
}
