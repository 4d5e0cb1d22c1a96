package fr.synonia.nrj.rest;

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

    /** The base url gets its trailing '/' if it lacks one. */
    public T build(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(CLIENT)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(service);
    }
}
