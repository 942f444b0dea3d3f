/*
 * Gson fills the three fields from their JSON keys, and data stays null when an answer carries
 * none. isSuccess compares code with ResponseCode.SUCCESS.
 */
package com.velvibex.micasdk.repository.http.response;

import com.google.gson.annotations.SerializedName;

/**
 * Every server answer: {"code":0,"msg":"ok","data":...}. Only code 0 is a success.
 */
public class Response<T> {
    @SerializedName("code")
    private int code;
    @SerializedName("msg")
    private String msg;
    @SerializedName("data")
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == ResponseCode.SUCCESS;
    }
}
