/*
 * Builds a service for the file's host and downloads the file. The observer's saveFile writes the
 * response to disk on an io thread, and the result or the error is then delivered to the same
 * observer on the main thread.
 */
package com.velvibex.micasdk.repository.http.download;

import com.velvibex.baselib.utils.LogU;
import com.velvibex.micasdk.repository.http.ApiServiceCreator;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import okhttp3.HttpUrl;

/**
 * Downloads one file into destDir/fileName: the request and the write run on an io thread, the
 * observer gets the file (or the error) on the main thread.
 */
public class DownloadAPI {

    public void downloadFile(String fileUrl, String destDir, String fileName, DownLoadObserver<File> observer) {
        // the service needs a base URL: the file's own host
        HttpUrl url = HttpUrl.get(fileUrl);
        // Keeps the scheme, host and port and drops the path; HttpUrl fills in the default port
        // when the URL gives none. The full fileUrl is still passed to downLoadFile.
        String baseUrl = url.scheme() + "://" + url.host() + ":" + url.port() + "/";
        new ApiServiceCreator().getApiService(DownloadService.class, baseUrl, LogU.isOpenLog)
                .downLoadFile(fileUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(response -> observer.saveFile(response, destDir, fileName))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
