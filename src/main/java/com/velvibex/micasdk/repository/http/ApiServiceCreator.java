/*
 * Builds a Retrofit proxy for a service interface over a new OkHttpClient, whose connect, write
 * and read timeouts come from this instance. The setters return this, so timeouts can be chained
 * before getApiService. getApiService reads the timeouts only when it builds the client, so
 * changing them afterwards has no effect on services already created.
 */
package com.velvibex.micasdk.repository.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiServiceCreator {

    /**
     * Defaults in milliseconds: 10 * 1000 is 10 seconds.
     */
    private static final long CONNECT_TIME_OUT = 10 * 1000;
    private static final long READ_TIME_OUT = 10 * 1000;
    private static final long WRITE_TIME_OUT = 10 * 1000;

    private long connectTimeOut = CONNECT_TIME_OUT;
    private long writeTimeOut = WRITE_TIME_OUT;
    private long readTimeOut = READ_TIME_OUT;

    public <T> T getApiService(Class<T> service, String serverUrl, boolean isDebug) {

        // In debug mode full request and response bodies are logged; otherwise the interceptor is
        // still added, but at level NONE it logs nothing.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeOut, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeOut, TimeUnit.MILLISECONDS)
                .addNetworkInterceptor(
                        isDebug ?
                                new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY) :
                                new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
                .build();

        // Retrofit rejects a serverUrl that does not end with "/", and the relative ApiMethod
        // paths are appended after that slash.
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(serverUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        return retrofit.create(service);
    }

    /**
     * The value is read as milliseconds.
     */
    public ApiServiceCreator setConnectTimeOut(long connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
        return this;
    }

    public ApiServiceCreator setWriteTimeOut(long writeTimeOut) {
        this.writeTimeOut = writeTimeOut;
        return this;
    }

    public ApiServiceCreator setReadTimeOut(long readTimeOut) {
        this.readTimeOut = readTimeOut;
        return this;
    }

}
