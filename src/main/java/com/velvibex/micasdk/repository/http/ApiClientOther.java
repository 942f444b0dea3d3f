/*
 * Sends SMS, phone registration, real-name, password change, ID type list and tracking requests to
 * the server named by SDK_OTHER_BASE_URL, through one lazily created instance that holds an
 * ApiCommon. Each method builds a JsonObject body or query map and delegates to ApiCommon; none
 * uses the token variants. The SMS methods and the matching phoneRegister and phoneChangePassword
 * share the phone_number and area_code keys, and the latter two also send verify_code. reInit must
 * be run again if the base URL init parameter changes after first use.
 */
package com.velvibex.micasdk.repository.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velvibex.baselib.sdk.constant.MTSInitParamKey;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.http.response.Response;
import com.velvibex.micasdk.sdk.InterfaceImpl;
import com.trello.rxlifecycle3.components.support.RxFragment;

import io.reactivex.Observable;

import java.util.Map;

/**
 * 其他网络请求类
 */
public class ApiClientOther {
    //未配置地址时使用的占位地址
    private static final String BASE_URL_TEMP = "http://xxxxxxxxxxxxx/";
    /**
     * Rebuilt by reInit, so every request after that call uses the new base URL.
     */
    private ApiCommon apiCommon;

    //private构造器
    private ApiClientOther() {
        reInit();
    }

    //静态内部类
    private static class Singleton {
        private final static ApiClientOther INSTANCE = new ApiClientOther();
    }

    public void reInit() {
        // Falls back to BASE_URL_TEMP when the value is null or empty; ApiServiceCreator keeps its
        // default connect timeout.
        String baseUrl = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.SDK_OTHER_BASE_URL);
        if (StringU.isNullOrEmpty(baseUrl)) {
            baseUrl = BASE_URL_TEMP;
        }
        ApiService apiService = new ApiServiceCreator().getApiService(ApiService.class,
                baseUrl,
                LogU.isOpenLog);
        apiCommon = new ApiCommon(apiService);
    }

    public static ApiClientOther getInstance() {
        return ApiClientOther.Singleton.INSTANCE;
    }

    public Observable<Response<JsonObject>> smsPhoneRegister(RxFragment fragment,
                                                             String phoneNumber,
                                                             String areaCode) {
        JsonObject params = new JsonObject();
        params.addProperty("phone_number", phoneNumber);
        params.addProperty("area_code", areaCode);
        // Sends only phone_number and area_code, and reads the reply as a plain JsonObject.
        return apiCommon.postRespJB(fragment, "sms/phone_register", params);
    }

    public Observable<Response<JsonObject>> smsPhoneChangePassword(RxFragment fragment,
                                                                   String phoneNumber,
                                                                   String areaCode) {
        JsonObject params = new JsonObject();
        params.addProperty("phone_number", phoneNumber);
        params.addProperty("area_code", areaCode);
        return apiCommon.postRespJB(fragment, "sms/phone_change_password", params);
    }

    public Observable<Response<JsonObject>> phoneRegister(RxFragment fragment,
                                                          String phoneNumber,
                                                          String areaCode,
                                                          String passwd,
                                                          String verifyCode) {
        JsonObject params = new JsonObject();
        params.addProperty("phone_number", phoneNumber);
        params.addProperty("area_code", areaCode);
        params.addProperty("passwd", passwd);
        params.addProperty("verify_code", verifyCode);
        // All four values are sent exactly as given; this method does not check them.
        return apiCommon.postRespJB(fragment, "phone/register", params);
    }

    public Observable<Response<JsonArray>> idTypesList(RxFragment fragment) {
        // A GET with no body or query map, unlike track, which passes a map.
        return apiCommon.getRespJA(fragment, "account/id_types_list");
    }

    public Observable<Response<User>> realName(RxFragment fragment,
                                               String name,
                                               String idCards,
                                               int idType,
                                               String account,
                                               String passwd) {
        JsonObject params = new JsonObject();
        params.addProperty("name", name);
        params.addProperty("id_cards", idCards);
        // idType is sent as a JSON number and the other four values as strings. A null String
        // becomes a JsonNull entry through addProperty.
        params.addProperty("id_type", idType);
        params.addProperty("account", account);
        params.addProperty("passwd", passwd);
        // The reply is parsed as a User; phoneChangePassword is the only other request in this
        // class parsed that way.
        return apiCommon.postRespUser(fragment, "account/realname", params);
    }

    public Observable<Response<User>> phoneChangePassword(RxFragment fragment,
                                                          String phoneNumber,
                                                          String areaCode,
                                                          String newPasswd,
                                                          String verifyCode) {
        JsonObject params = new JsonObject();
        params.addProperty("phone_number", phoneNumber);
        params.addProperty("area_code", areaCode);
        params.addProperty("new_passwd", newPasswd);
        params.addProperty("verify_code", verifyCode);
        // Parses the reply as a User, while emailChangePassword returns a plain JsonObject and
        // sends no verify code.
        return apiCommon.postRespUser(fragment, "phone/change_password", params);
    }

    public Observable<Response<JsonObject>> emailChangePassword(RxFragment fragment,
                                                                String email,
                                                                String newPasswd) {
        JsonObject params = new JsonObject();
        params.addProperty("email", email);
        params.addProperty("new_passwd", newPasswd);
        return apiCommon.postRespJB(fragment, "email/change_password", params);
    }

    /**
     * The only request in this class without an RxFragment; the caller's map is handed to
     * getRespJB as is.
     */
    public Observable<Response<JsonObject>> track(Map<String, String> params) {
        // GET t.gif, each entry a query param
        return apiCommon.getRespJB(ApiMethod.TRACK, params);
    }
}
