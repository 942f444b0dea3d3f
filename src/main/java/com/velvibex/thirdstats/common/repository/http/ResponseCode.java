/*
 * Names HTTP status 200 as the success code.
 */
package com.velvibex.thirdstats.common.repository.http;

public class ResponseCode {

    // 成功
    public static final int SUCCESS = 200;

}
