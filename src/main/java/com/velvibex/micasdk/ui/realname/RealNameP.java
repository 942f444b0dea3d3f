/*
 * Presenter for the real-name screen that keeps the list of ID document types and submits a
 * real-name request for the stored account. load fetches the type list from the server and
 * replaces the field on success. getIdCardTypeList falls back to a built-in list whenever the
 * field is still null or empty, so callers get a list before or without a response. realName sends
 * the saved account and MD5 password with the entered name, number and type. It then merges the
 * returned User into the stored one, saves it and notifies the view; failures go to the view's
 * callBackToGame with null.
 */
package com.velvibex.micasdk.ui.realname;

import android.annotation.SuppressLint;

import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.NetU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BasePresenter;
import com.velvibex.micasdk.repository.bean.IdCardType;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.http.ApiClientOther;
import com.velvibex.micasdk.repository.http.response.ObserverImpl;
import com.velvibex.micasdk.repository.http.response.Response;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.InterfaceImplHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class RealNameP extends BasePresenter<IRealNameView> {

    /**
     * Set either by the server response in idTypesList or by the fallback in getIdCardTypeList; a
     * later server success overwrites a fallback already handed out.
     */
    private List<IdCardType> idCardTypeList;

    public List<IdCardType> getIdCardTypeList() {
        // Falls back both before any response arrives and when the server sent an empty array, so
        // an empty list never reaches the caller.
        if (idCardTypeList == null || idCardTypeList.isEmpty()) {
            // 本地数据
            idCardTypeList = new ArrayList<IdCardType>() {
                {
                    add(new IdCardType(1, "中国大陆", "0", "0"));
                    add(new IdCardType(2, "中国香港", "0", "0"));
                    add(new IdCardType(3, "中国台湾", "0", "0"));
                    add(new IdCardType(4, "中国澳门", "0", "0"));
                    add(new IdCardType(5, "日本", "0", "1"));
                    add(new IdCardType(6, "韩国", "0", "1"));
                    add(new IdCardType(7, "美国", "0", "1"));
                    add(new IdCardType(8, "加拿大", "0", "1"));
                    add(new IdCardType(9, "澳大利亚", "0", "1"));
                    add(new IdCardType(10, "英国", "0", "1"));
                    add(new IdCardType(11, "中国香港", "0", "1"));
                    add(new IdCardType(12, "中国台湾", "0", "1"));
                    add(new IdCardType(13, "中国澳门", "0", "1"));
                }
            };
        }
        return idCardTypeList;
    }

    @Override
    public void load() {
        idTypesList();
    }

    @SuppressLint("CheckResult")
    private void idTypesList() {
        ApiClientOther.getInstance().idTypesList(getFragment())
                .subscribe(new Observer<Response<JsonArray>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Response<JsonArray> response) {
                        // Only a successful response replaces the list; a failure is logged and
                        // the current list stays.
                        if (response.isSuccess()) {
                            // The TypeToken subclass keeps the generic List<IdCardType> type,
                            // which List.class alone would lose to erasure.
                            Type listType = new TypeToken<List<IdCardType>>() {
                            }.getType();
                            idCardTypeList = InterfaceImplHelper.GSON.fromJson(response.getData(), listType);
                            return;
                        }
                        LogU.e("code = %s\nmsg = %s", response.getCode(), response.getMsg());
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogU.e("e = " + e.toString());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @SuppressLint("CheckResult")
    public void realName(String name, String idNumber, int idType) {
        if (!NetU.isNetOK(getActivity())) {
            getActivity().getMsgDialog().show(getActivity().getString(R.string.mts_need_check_net_setting));
            return;
        }

        String account = "";
        String md5Pw = "";
        User user = UserHelper.getInstance().getUser(getActivity());
        if (user != null) {
            // Phone users are identified by phone number and others by email; the same MD5
            // password goes with either.
            account = user.isPhoneUser() ? user.getPhoneNum() : user.getEmail();
            md5Pw = user.getMd5Pw();
        }
        // A missing stored user also lands here, because both strings stay empty, and then no
        // request is sent.
        if (StringU.isNullOrEmpty(account) || StringU.isNullOrEmpty(md5Pw)) {
            // 账号信息有误，需要重新登录
            getView().onRealNameFailNotifyToReLogin();
            return;
        }

        ApiClientOther.getInstance()
                .realName(getFragment(), name, idNumber, idType, account, md5Pw)
                .subscribe(new ObserverImpl<Response<User>>(getActivity()) {
                    @Override
                    protected void onResSuccess(Response<User> response) {
                        // 实名成功，更新用户信息 到 SP
                        User newU = response.getData();
                        // The stored user is re-read and updated in place from the server copy, so
                        // fields the response lacks are kept; with no stored user the server copy
                        // is saved as is.
                        User localU = UserHelper.getInstance().getUser(RealNameP.this.getActivity());
                        if (localU != null) {
                            localU.refreshLocalUserAfterRealNameSuccess(newU);
                            newU = localU;
                        }
                        UserHelper.getInstance().saveUser(RealNameP.this.getActivity(), newU);
                        getView().onRealNameSuccess(newU);
                    }

                    @Override
                    protected void onResFail(Response<User> response) {
                        // A failed response and a request error both end in the same null
                        // callback.
                        getView().callBackToGame(null);
                    }

                    @Override
                    protected void onReqError(Throwable e) {
                        getView().callBackToGame(null);
                    }
                });
    }
}
