/*
 * Lazy singleton that sends each cs request as a JSON POST through HttpUrlConnectionU, to
 * CSLib.getBaseUrl() plus a fixed path. Every body starts from tokenBody, so CSLib.start must have
 * set the base URL and token before any call. The callback receives the raw response text.
 */
package com.velvibex.cs.repository.http;

import com.google.gson.JsonObject;
import com.velvibex.baselib.httptools.HttpUrlConnectionU;
import com.velvibex.baselib.httptools.OnResponse;
import com.velvibex.cs.sdk.CSLib;

/**
 * The cs requests: JSON POSTs to CSLib's base URL + path, every body holding the user's token.
 */
public class ApiClient {

    private static final String PROLOGUE = "robot/prologue";
    private static final String FAQ = "robot/faq";
    private static final String CONFIGS = "configs";
    private static final String PROBLEM_QUERY = "problem/query";

    private ApiClient() {
    }

    /**
     * The holder class loads on the first getInstance, so the instance is built lazily and once,
     * under the JVM's class-initialisation locking.
     */
    private static class Singleton {
        private static final ApiClient INSTANCE = new ApiClient();
    }

    public static ApiClient getInstance() {
        return Singleton.INSTANCE;
    }

    public void getPrologue(OnResponse.OnResponseString cb) {
        post(PROLOGUE, tokenBody(), cb);
    }

    public void getFaqById(long id, OnResponse.OnResponseString cb) {
        JsonObject body = tokenBody();
        // e.g. id 7 gives the body {"token":<token>,"id":7}.
        body.addProperty("id", id);
        post(FAQ, body, cb);
    }

    public void getConfigs(OnResponse.OnResponseString cb) {
        post(CONFIGS, tokenBody(), cb);
    }

    public void getProblemInfo(OnResponse.OnResponseString cb) {
        post(PROBLEM_QUERY, tokenBody(), cb);
    }

    private JsonObject tokenBody() {
        JsonObject body = new JsonObject();
        body.addProperty("token", CSLib.getToken());
        return body;
    }

    private void post(String path, JsonObject body, OnResponse.OnResponseString cb) {
        // The base URL and the path are joined with no separator, so the base URL must end with a
        // slash.
        HttpUrlConnectionU.postJson(CSLib.getBaseUrl() + path, body.toString(), cb);
    }
}
