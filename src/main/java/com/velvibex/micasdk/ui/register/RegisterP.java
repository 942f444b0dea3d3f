/*
 * Presenter for the registration screen that requests SMS verification codes, registers phone
 * accounts and binds a guest account to a phone. Every public method first checks connectivity
 * with NetU. When offline it shows the "check network" dialog and returns without sending
 * anything, so the view gets no result callback. Otherwise it calls the API client with the
 * current fragment and subscribes an ObserverImpl. That observer sends a success response to one
 * view callback, and sends both a failed response and a request error to the same failure
 * callback.
 */
package com.velvibex.micasdk.ui.register;

import com.google.gson.JsonObject;
import com.velvibex.baselib.utils.MD5U;
import com.velvibex.baselib.utils.NetU;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BasePresenter;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.http.ApiClientAccount;
import com.velvibex.micasdk.repository.http.ApiClientOther;
import com.velvibex.micasdk.repository.http.response.ObserverImpl;
import com.velvibex.micasdk.repository.http.response.Response;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;

public class RegisterP extends BasePresenter<IRegisterView> {

    /**
     * Nothing is loaded up front; all work starts from the view calling one of the methods below.
     */
    @Override
    public void load() {

    }

    /**
     * Asks the server to send a code to phoneNum under areaCode. A successful send needs no view
     * update, but a failed response or a request error calls resetGetVerify, so the view can undo
     * whatever state it entered when the request started.
     */
    public void getVerifyCode(String phoneNum, String areaCode) {
        if (!NetU.isNetOK(getActivity())) {
            getActivity().getMsgDialog().show(getActivity().getString(R.string.mts_need_check_net_setting));
            return;
        }
        ApiClientOther.getInstance().smsPhoneRegister(getFragment(), phoneNum, areaCode)
                .subscribe(new ObserverImpl<Response<JsonObject>>(getActivity()) {
                    @Override
                    protected void onResSuccess(Response<JsonObject> jsonObjectResponse) {
                    }

                    @Override
                    protected void onResFail(Response<JsonObject> response) {
                        RegisterP.this.getView().resetGetVerify();
                    }

                    @Override
                    protected void onReqError(Throwable e) {
                        RegisterP.this.getView().resetGetVerify();
                    }
                });
    }

    /**
     * The password goes to the server only as the output of MD5U.encrypt, never as typed. A failed
     * response and a thrown error both end in onRegisterFail, so the view cannot tell them apart.
     */
    public void phoneRegister(String phoneNum, String areaCode, String password, String verifyCode) {
        if (!NetU.isNetOK(getActivity())) {
            getActivity().getMsgDialog().show(getActivity().getString(R.string.mts_need_check_net_setting));
            return;
        }
        ApiClientOther.getInstance().phoneRegister(getFragment(), phoneNum, areaCode, MD5U.encrypt(password), verifyCode)
                .subscribe(new ObserverImpl<Response<JsonObject>>(getActivity()) {
                    @Override
                    protected void onResSuccess(Response<JsonObject> jsonObjectResponse) {
                        RegisterP.this.getView().onRegisterSuccess();
                    }

                    @Override
                    protected void onResFail(Response<JsonObject> response) {
                        RegisterP.this.getView().onRegisterFail();
                    }

                    @Override
                    protected void onReqError(Throwable e) {
                        RegisterP.this.getView().onRegisterFail();
                    }
                });
    }

    public void guestBindPhone(String phoneNum, String areaCode, String password) {
        if (!NetU.isNetOK(getActivity())) {
            getActivity().getMsgDialog().show(getActivity().getString(R.string.mts_need_check_net_setting));
            return;
        }
        // The hash is computed once and kept, so the value sent in the request is the same one
        // stored on the user afterwards.
        String md5Pw = MD5U.encrypt(password);
        ApiClientAccount.getInstance().guestBindPhone(getFragment(), phoneNum, areaCode, md5Pw)
                .subscribe(new ObserverImpl<Response<User>>(getActivity()) {
                    @Override
                    protected void onResSuccess(Response<User> userResponse) {
                        // The code dereferences getData straight away, so a success response with
                        // no data would throw here. The phone number and hash sent in the request
                        // are set on the returned user before saving.
                        User user = userResponse.getData();
                        user.setPhoneNum(phoneNum);
                        user.setMd5Pw(md5Pw);
                        // The user is saved before onGuestBindSuccess, so anything the view reads
                        // from UserHelper during that callback already sees the bound account.
                        UserHelper.getInstance().saveUser(RegisterP.this.getActivity(), user);
                        RegisterP.this.getView().onGuestBindSuccess(user);
                    }

                    @Override
                    protected void onResFail(Response<User> userResponse) {
                        RegisterP.this.getView().onGuestBindFail();
                    }

                    @Override
                    protected void onReqError(Throwable e) {
                        RegisterP.this.getView().onGuestBindFail();
                    }
                });
    }

}
