/*
 * Integer codes compared with Response.getCode(): 0 is success, the business codes select
 * ObserverImpl's failure dialogs, and -1000 is a local code outside the server range.
 */
package com.velvibex.micasdk.repository.http.response;

public class ResponseCode {
    /* 成功 */
    public static final int SUCCESS = 0;


    /* 自定义 */
    public static final int ERROR_THROWABLE = -1000; // Throwable 异常

    /* 业务码 */
    public static final int TOKEN_INVALID = 10004; // 请重新登录的错误码
    public static final int LOGIN_GAME_SERVER_IS_CLOSE = 10005; // 关服
    public static final int USER_UNFREEZE = 31004; // 账号封禁
    public static final int USER_NO_TEST_QUALIFICATION = 31010; // 无测试账号资格错误码
}
