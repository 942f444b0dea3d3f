/*
 * Sends phone or email credentials to the account API and reports the outcome back to the login
 * view. Each method rechecks the network, hashes the password with MD5U, shows the loading dialog
 * and subscribes to the request. On success it stores the user with the login identifier and hash
 * through UserHelper, then asks InterfaceImplHelper whether the game service is closed before
 * calling onLoginSuccess; every failure path ends in callBackToGame(null). The two methods differ
 * only in the API call and in whether the phone number or the email is copied onto the user.
 */
package com.velvibex.micasdk.ui.login;

import com.velvibex.baselib.utils.MD5U;
import com.velvibex.baselib.utils.NetU;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BasePresenter;
import com.velvibex.micasdk.custom.notify.OneBtnNoticeSmallBtnDialog;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.http.ApiClientAccount;
import com.velvibex.micasdk.repository.http.response.ObserverImpl;
import com.velvibex.micasdk.repository.http.response.Response;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.InterfaceImplHelper;

public class LoginP extends BasePresenter<ILoginView>
{
    /**
     * phone and areaCode are sent as given; the view has already checked the phone format, so this
     * method only rechecks the network before the request.
     */
    public void phoneLogin(String phone, String areaCode, String password)
    {
        if (!NetU.isNetOK(getActivity()))
        {
            getActivity().getMsgDialog().show(getActivity().getString(R.string.mts_need_check_net_setting));
            return;
        }
        
        // Only this hash is sent and later stored; it is final so the callbacks below can capture
        // it.
        final String md5Pw = MD5U.encrypt(password);
        // Dismissed in onChecked once the game-service check answers.
        getActivity().getLoadingDialog().show();
        ApiClientAccount.getInstance()
                .phoneLogin(getFragment(), phone, areaCode, md5Pw)
                        .subscribe(new ObserverImpl<Response<User>>(getActivity(), false)
                        {
                            @Override
                            protected void onResSuccess(Response<User> response)
                            {
                                User nowUser = response.getData();
                                // The returned user is completed with what was sent: the phone
                                // number as typed and the password hash.
                                nowUser.setPhoneNum(phone);
                                nowUser.setMd5Pw(md5Pw);
                                //将nowUser保存进SharedPreferences里面去，便于其它地方取用
                                UserHelper.getInstance().saveUser(LoginP.this.getActivity(), nowUser);
                                // Saving happens before this check, so a login that succeeds after
                                // the fragment is gone is still stored, but no dialog or view
                                // callback follows.
                                if (LoginP.this.getFragment() == null)
                                {
                                    return;
                                }
                                //请求Game-Service，判断游戏是否已经暂停提供服务
                                InterfaceImplHelper.getInstance().getGameServiceState(LoginP.this.getFragment(), new InterfaceImplHelper.OnGameServiceStateChecked()
                                {
                                    @Override
                                    public void onChecked(boolean gameServiceClosed, String closeNotice)
                                    {
                                        LoginP.this.getActivity().getLoadingDialog().dismiss();
                                        
                                        // A closed service turns a successful login into a failure
                                        // for the game: callBackToGame(null) is sent only after
                                        // the notice's button is pressed, and onLoginSuccess is
                                        // not called.
                                        if (gameServiceClosed)
                                        {
                                            InterfaceImplHelper.getInstance().showGameServiceClosedDialog(LoginP.this.getActivity(), closeNotice, new OneBtnNoticeSmallBtnDialog.OnDialogClick()
                                            {
                                                @Override
                                                public void onBtnClick()
                                                {
                                                    LoginP.this.getView().callBackToGame(null);
                                                }
                                            });
                                        }
                                        else
                                        {
                                            LoginP.this.getView().onLoginSuccess(nowUser);
                                        }
                                    }
                                });
                            }
                            
                            @Override
                            protected void onResFail(Response<User> response)
                            {
                                // A server rejection and a request error are both reported as a
                                // plain null result; neither the response nor the exception is
                                // inspected here.
                                LoginP.this.getView().callBackToGame(null);
                            }
                            
                            @Override
                            protected void onReqError(Throwable e)
                            {
                                LoginP.this.getView().callBackToGame(null);
                            }
                        });
    }
    
    /**
     * Same flow as phoneLogin with no area code; the email, not a phone number, is copied onto the
     * returned user.
     */
    public void emailLogin(String email, String password)
    {
        if (!NetU.isNetOK(getActivity()))
        {
            getActivity().getMsgDialog().show(getActivity().getString(R.string.mts_need_check_net_setting));
            return;
        }
        
        final String md5Pw = MD5U.encrypt(password);
        getActivity().getLoadingDialog().show();
        ApiClientAccount.getInstance()
                .emailLogin(getFragment(), email, md5Pw)
                .subscribe(new ObserverImpl<Response<User>>(getActivity(), false)
                {
                    @Override
                    protected void onResSuccess(Response<User> response)
                    {
                        User nowUser = response.getData();
                        // Only the email is set here, so a user stored from this path keeps
                        // whatever phone number the response carried.
                        nowUser.setEmail(email);
                        nowUser.setMd5Pw(md5Pw);
                        //将nowUser保存进SharedPreferences里面去，便于其它地方取用
                        UserHelper.getInstance().saveUser(LoginP.this.getActivity(), nowUser);
                        if (LoginP.this.getFragment() == null)
                        {
                            return;
                        }
                        //请求Game-Service，判断游戏是否已经暂停提供服务
                        InterfaceImplHelper.getInstance().getGameServiceState(LoginP.this.getFragment(), new InterfaceImplHelper.OnGameServiceStateChecked()
                        {
                            @Override
                            public void onChecked(boolean gameServiceClosed, String closeNotice)
                            {
                                LoginP.this.getActivity().getLoadingDialog().dismiss();
                                
                                if (gameServiceClosed)
                                {
                                    InterfaceImplHelper.getInstance().showGameServiceClosedDialog(LoginP.this.getActivity(), closeNotice, new OneBtnNoticeSmallBtnDialog.OnDialogClick()
                                    {
                                        @Override
                                        public void onBtnClick()
                                        {
                                            LoginP.this.getView().callBackToGame(null);
                                        }
                                    });
                                }
                                else
                                {
                                    LoginP.this.getView().onLoginSuccess(nowUser);
                                }
                            }
                        });
                    }
    
                    @Override
                    protected void onResFail(Response<User> response)
                    {
                        // Same null-result reporting as the phone path, for both rejection and
                        // request error.
                        LoginP.this.getView().callBackToGame(null);
                    }
    
                    @Override
                    protected void onReqError(Throwable e)
                    {
                        LoginP.this.getView().callBackToGame(null);
                    }
                });
    }
    
    /**
     * Nothing is preloaded; all work starts from the view's login calls.
     */
    @Override
    public void load()
    {
    
    }
}
