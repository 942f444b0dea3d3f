/*
 * Declares the Retrofit HTTP calls that ApiCommon wraps, each returning an RxJava Observable of
 * Response holding a JsonObject, JsonArray, User or String. Every endpoint is the single
 * placeholder "{method}", filled from the url argument with encoded = true so that slashes in the
 * path are kept. POST bodies are serialized by the Gson converter, and the Authorization overloads
 * send the token exactly as given, with no prefix added.
 */
package com.velvibex.micasdk.repository.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.http.response.Response;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public interface ApiService {

    @POST("{method}")
    Observable<Response<JsonArray>> postJA(@Path(value = "method", encoded = true) String url,
                                           @Body JsonObject body);

    @POST("{method}")
    Observable<Response<JsonArray>> postJA(@Path(value = "method", encoded = true) String url);

    @POST("{method}")
    Observable<Response<JsonObject>> postJB(@Path(value = "method", encoded = true) String url,
                                            @Body JsonObject body);

    /**
     * Retrofit leaves out a header whose value is null, so a missing token sends the request
     * without Authorization.
     */
    @POST("{method}")
    Observable<Response<JsonObject>> postJB(@Path(value = "method", encoded = true) String url,
                                            @Header("Authorization") String token,
                                            @Body JsonObject body);

    @POST("{method}")
    Observable<Response<User>> postUser(@Path(value = "method", encoded = true) String url,
                                        @Body JsonObject body);

    @POST("{method}")
    Observable<Response<User>> postUser(@Path(value = "method", encoded = true) String url,
                                        @Header("Authorization") String token,
                                        @Body JsonObject body);

    /**
     * The String payload is decoded by the Gson converter, like the other response types.
     */
    @POST("{method}")
    Observable<Response<String>> postStr(@Path(value = "method", encoded = true) String url,
                                         @Header("Authorization") String token,
                                         @Body JsonObject body);

    /**
     * Each map entry is appended to the path as a query parameter.
     */
    @GET("{method}")
    Observable<Response<JsonObject>> getJB(@Path(value = "method", encoded = true) String url,
                                           @QueryMap Map<String, String> map);

    @GET("{method}")
    Observable<Response<JsonObject>> getJB(@Path(value = "method", encoded = true) String url);

    @GET("{method}")
    Observable<Response<JsonArray>> getJA(@Path(value = "method", encoded = true) String url,
                                          @QueryMap Map<String, String> map);

    @GET("{method}")
    Observable<Response<JsonArray>> getJA(@Path(value = "method", encoded = true) String url);

}
