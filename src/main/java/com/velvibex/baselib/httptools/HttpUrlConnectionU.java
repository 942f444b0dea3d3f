/*
 * Sends one JSON POST per call on a shared pool of daemon worker threads and hands the outcome to
 * a callback on the main looper. postJson writes the body, reads the success stream or the error
 * stream according to the status code, and posts exactly one of onResponse or onFailure. read
 * turns either stream into UTF-8 text.
 */
package com.velvibex.baselib.httptools;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plain HttpURLConnection requests on a worker thread, answers on the main thread.
 */
public class HttpUrlConnectionU {

    /**
     * Applies separately to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Cached pool: one thread per concurrent request, idle ones reused; daemon threads do not hold
     * the JVM open.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "mts-http");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private HttpUrlConnectionU() {
    }

    /**
     * POSTs jsonBody as application/json (UTF-8). 2xx -> onResponse(body), otherwise
     * onFailure(code, msg); an exception gives onFailure(-1, its message).
     */
    public static void postJson(final String url, final String jsonBody, final OnResponse.OnResponseString cb) {
        EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");

                // The length sent is in bytes, not chars: "é" counts as 2.
                byte[] body = jsonBody.getBytes(StandardCharsets.UTF_8);
                // Streams the body with a fixed Content-Length instead of buffering it in the
                // connection.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }

                // The request is actually sent and the status read here; network errors surface as
                // exceptions caught below.
                final int code = conn.getResponseCode();
                if (code >= 200 && code < 300) {
                    final String text = read(conn.getInputStream());
                    MAIN_HANDLER.post(() -> cb.onResponse(text));
                } else {
                    String error = read(conn.getErrorStream());
                    // An empty or missing error body falls back to the status-line text;
                    // String.valueOf turns a missing one into "null".
                    final String msg = error.isEmpty() ? String.valueOf(conn.getResponseMessage()) : error;
                    MAIN_HANDLER.post(() -> cb.onFailure(code, msg));
                }
            } catch (final Exception e) {
                // Covers bad URLs, timeouts and I/O failures; -1 marks that no usable HTTP answer
                // arrived, and an exception without a message gives "null".
                MAIN_HANDLER.post(() -> cb.onFailure(-1, String.valueOf(e.getMessage())));
            } finally {
                if (conn != null) {
                    // Runs on every path, after the callback was posted.
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Closes the given stream and decodes it as UTF-8 whatever charset the server declared; null,
     * which getErrorStream can return, yields an empty string.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
