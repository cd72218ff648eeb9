/*
 * Builds Retrofit instances for a base URL and keeps the most recent one in a static field that
 * getRetrofit returns. Callers go through the companion's createRetrofit, which overwrites that
 * field on every call. The stored instance therefore matches the last base URL requested.
 */
package com.valvatix.api;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class RetrofitClient {
    public static final Companion companion = new Companion(null);
    /**
     * Null until the first createRetrofit call, and replaced by each later one.
     */
    private static Retrofit retrofit;

    public static final Retrofit getRetrofit() {
        return retrofit;
    }

    public static final void setRetrofit(Retrofit newRetrofit) {
        retrofit = newRetrofit;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Builds a client with body logging and 300 second timeouts and stores it as the shared instance.
        public final Retrofit createRetrofit(String baseUrl) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(300, TimeUnit.SECONDS);
            clientBuilder.readTimeout(300, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(300, TimeUnit.SECONDS);
            clientBuilder.addInterceptor(loggingInterceptor);
            OkHttpClient okHttpClient = clientBuilder.build();
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            // The slash is appended so relative endpoint paths resolve beneath the base, so
            // host/api becomes host/api/; a base already ending in a slash gets a second one.
            retrofitBuilder.baseUrl(baseUrl + '/');
            // Gson maps the JSON bodies onto the model classes by their SerializedName keys.
            retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
            retrofitBuilder.client(okHttpClient);
            RetrofitClient.setRetrofit(retrofitBuilder.build());
            return RetrofitClient.getRetrofit();
        }
    }
}
