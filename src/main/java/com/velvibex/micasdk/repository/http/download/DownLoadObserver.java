/*
 * Abstract RxJava observer for a file download: onNext passes the emitted value to
 * onDownLoadSuccess, onError passes the throwable to onDownLoadFail, and onComplete does nothing.
 * saveFile streams a Retrofit response body into a file and reports to the subclass as it goes. It
 * calls onDownLoadStart once, with the Content-MD5 header and the declared length, before any
 * bytes are written, then calls onProgress after each chunk.
 */
package com.velvibex.micasdk.repository.http.download;

import androidx.annotation.WorkerThread;

import io.reactivex.Observer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import retrofit2.Response;

public abstract class DownLoadObserver<T> implements Observer<T> {

    @Override
    public void onNext(T value) {
        onDownLoadSuccess(value);
    }

    @Override
    public void onError(Throwable e) {
        onDownLoadFail(e);
    }

    @Override
    public void onComplete() {

    }

    public abstract void onDownLoadSuccess(T data);

    public abstract void onDownLoadFail(Throwable e);

    @WorkerThread
    public abstract void onProgress(int progress, long total);

    @WorkerThread
    public abstract void onDownLoadStart(String md5, long contentLength);

    /**
     * Returns null, without calling any callback, when the response has no body. Read or write
     * exceptions propagate to the caller after both streams are closed.
     */
    public File saveFile(Response<ResponseBody> resWrap, String destFileDir, String destFileName) throws IOException {
        File file;
        FileOutputStream fos = null;
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len;
        try {
            ResponseBody resBody = resWrap.body();
            if (resBody == null) return null;
            is = resBody.byteStream();
            long total = resBody.contentLength();
            // Null when the server sends no Content-MD5 header; it is passed on unchanged.
            String md5 = resWrap.headers().get("Content-MD5");
            onDownLoadStart(md5, total);
            long sum = 0;
            // Missing directories along the path are created before the file is opened.
            File dir = new File(destFileDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            file = new File(dir, destFileName);
            // Any earlier file with the same name is removed, so the result holds only this
            // response's bytes.
            if (file.exists()) {
                file.delete();
            }
            fos = new FileOutputStream(file);
            // Reads up to 2048 bytes per pass until the stream ends with -1.
            while ((len = is.read(buf)) != -1) {
                sum += len;
                fos.write(buf, 0, len);
                // Percent of the declared length, worked out in long before the cast: 512 of 2048
                // bytes gives 25. An unknown length (-1) reports no progress.
                if (total > 0) onProgress((int) (100 * sum / total), total);
            }
            fos.flush();
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output close; close errors are printed, not thrown.
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }
}
