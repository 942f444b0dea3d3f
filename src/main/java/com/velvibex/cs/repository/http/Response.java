/*
 * Envelope that Gson fills by field name. A missing code stays 0, so an answer without a code
 * counts as success.
 */
package com.velvibex.cs.repository.http;

/**
 * A cs server answer: {"code":0,"msg":"ok","data":...}; code != 0 is an error described by msg.
 */
public class Response<T> {

    private int code;
    private String msg;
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
        return code == 0;
    }
}
