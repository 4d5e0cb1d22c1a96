package fr.synonia.nrj.rest;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Builds a Retrofit service on a base url: {@code ServiceBuilder.create(MTSAPI.class).build(url)}. */
public final class ServiceBuilder<T> {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Class<T> service;

    private ServiceBuilder(Class<T> service) {
        this.service = service;
    }

    public static <T> ServiceBuilder<T> create(Class<T> service) {
        return new ServiceBuilder<>(service);
    }

    /**
     * The base url gets its trailing '/' if it lacks one. Callbacks run on the main thread (Retrofit
     * only does so by itself on a Dalvik VM).
     */
    public T build(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(CLIENT)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(service);
    }
}
