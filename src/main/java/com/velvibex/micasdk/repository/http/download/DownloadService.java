/*
 * Retrofit interface that GETs a file from a full URL. @Streaming leaves the body unbuffered, so
 * saveFile can read it as a stream.
 */
package com.velvibex.micasdk.repository.http.download;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownloadService {
    @Streaming
    @GET
    Observable<Response<ResponseBody>> downLoadFile(@Url @NonNull String fileUrl);
}
