/*
 * Drives the change-password screen. getVerifyCode asks the server for an SMS code.
 * phoneChangePassword or emailChangePassword then sends the hash of the new password from
 * MD5U.encrypt, and each outcome goes back to the IResetPwView. Both change paths end in
 * onChanged. It rewrites the saved user's hash, and for a phone change its token, only when the
 * changed account is the one stored, and then reports success. Every call first checks the
 * network; when it is down, the shared message dialog is shown instead of sending.
 */
package com.velvibex.micasdk.ui.resetpw;

import com.google.gson.JsonObject;
import com.velvibex.baselib.utils.MD5U;
import com.velvibex.baselib.utils.NetU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BasePresenter;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.http.ApiClientOther;
import com.velvibex.micasdk.repository.http.response.ObserverImpl;
import com.velvibex.micasdk.repository.http.response.Response;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;

/**
 * 修改密码：by phone (SMS code) or by email. The password is sent as its MD5, like login.
 */
public class ResetPwP extends BasePresenter<IResetPwView> {

    @Override
    public void load() {
    }

    /**
     * The view's verify-code control is reset on every path that ends without a code being sent:
     * no network, a failed answer or a request error. On success nothing is called, so the view
     * keeps whatever state it set when the user asked.
     */
    public void getVerifyCode(String phoneNum, String areaCode) {
        if (!NetU.isNetOK(getActivity())) {
            getActivity().getMsgDialog().show(getActivity().getString(R.string.mts_need_check_net_setting));
            getView().resetGetVerify();
            return;
        }
        ApiClientOther.getInstance().smsPhoneChangePassword(getFragment(), phoneNum, areaCode)
                .subscribe(new ObserverImpl<Response<JsonObject>>(getActivity()) {
                    @Override
                    protected void onResSuccess(Response<JsonObject> response) {
                    }

                    @Override
                    protected void onResFail(Response<JsonObject> response) {
                        ResetPwP.this.getView().resetGetVerify();
                    }

                    @Override
                    protected void onReqError(Throwable e) {
                        ResetPwP.this.getView().resetGetVerify();
                    }
                });
    }

    /**
     * Unlike getVerifyCode, a missing network here only shows the dialog. onChangePwFail is not
     * called, so the view is left as it was.
     */
    public void phoneChangePassword(String phoneNum, String areaCode, String password, String verifyCode) {
        if (!NetU.isNetOK(getActivity())) {
            getActivity().getMsgDialog().show(getActivity().getString(R.string.mts_need_check_net_setting));
            return;
        }
        // The password is hashed once so the request and the saved user get the same value;
        // onChanged stores md5Pw and never the plain password.
        final String md5Pw = MD5U.encrypt(password);
        ApiClientOther.getInstance().phoneChangePassword(getFragment(), phoneNum, areaCode, md5Pw, verifyCode)
                .subscribe(new ObserverImpl<Response<User>>(getActivity()) {
                    @Override
                    protected void onResSuccess(Response<User> response) {
                        // The phone answer carries a User whose token may replace the saved one.
                        onChanged(phoneNum, md5Pw, response.getData());
                    }

                    @Override
                    protected void onResFail(Response<User> response) {
                        ResetPwP.this.getView().onChangePwFail();
                    }

                    @Override
                    protected void onReqError(Throwable e) {
                        ResetPwP.this.getView().onChangePwFail();
                    }
                });
    }

    public void emailChangePassword(String email, String password) {
        if (!NetU.isNetOK(getActivity())) {
            getActivity().getMsgDialog().show(getActivity().getString(R.string.mts_need_check_net_setting));
            return;
        }
        final String md5Pw = MD5U.encrypt(password);
        ApiClientOther.getInstance().emailChangePassword(getFragment(), email, md5Pw)
                .subscribe(new ObserverImpl<Response<JsonObject>>(getActivity()) {
                    @Override
                    protected void onResSuccess(Response<JsonObject> response) {
                        // The email answer has no user data, so null is passed and the saved token
                        // stays as it is.
                        onChanged(email, md5Pw, null);
                    }

                    @Override
                    protected void onResFail(Response<JsonObject> response) {
                        ResetPwP.this.getView().onChangePwFail();
                    }

                    @Override
                    protected void onReqError(Throwable e) {
                        ResetPwP.this.getView().onChangePwFail();
                    }
                });
    }

    /**
     * The saved user keeps its password hash (real-name sends it), so it follows the change, and
     * the new token of a phone change (the server ends the other sessions).
     */
    private void onChanged(String account, String md5Pw, User answer) {
        // Example: if account A is stored and the change was for account B, or nothing is stored,
        // storage is left untouched, but the view still gets onChangePwSuccess.
        User user = UserHelper.getInstance().getUser(getActivity());
        if (user != null && account.equals(user.getAccount())) {
            user.setMd5Pw(md5Pw);
            // An empty or missing token in the answer keeps the old token rather than blanking it.
            if (answer != null && StringU.isNotNullOrEmpty(answer.getToken())) user.setToken(answer.getToken());
            UserHelper.getInstance().saveUser(getActivity(), user);
        }
        getView().onChangePwSuccess();
    }
}
