/*
 * Presenter for guest login. After a network check it shows the loading dialog and calls
 * guest/register, saves the returned guest, then asks for the game-service state. It then tells
 * the view either onGuestLoginSuccess or guestLoginCallbackGame(null). The guest is saved before
 * the fragment check, so it stays stored even when the page is already gone.
 */
package com.velvibex.micasdk.ui.guest;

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

/**
 * Guest login: guest/register, the guest saved, then the game-service check as in LoginP.
 */
public class GuestLoginP extends BasePresenter<IGuestLoginView> {

    public void guestRegister() {
        // Without a network a message is shown and no request goes out.
        if (!NetU.isNetOK(getActivity())) {
            getActivity().getMsgDialog().show(getActivity().getString(R.string.mts_need_check_net_setting));
            return;
        }

        getActivity().getLoadingDialog().show();
        ApiClientAccount.getInstance()
                .guestRegister(getFragment())
                .subscribe(new ObserverImpl<Response<User>>(getActivity(), false) {
                    @Override
                    protected void onResSuccess(Response<User> response) {
                        User guest = response.getData();
                        // Saved first so that later steps read this guest from UserHelper.
                        UserHelper.getInstance().saveUser(GuestLoginP.this.getActivity(), guest);
                        // If the fragment is gone between request and reply, the flow stops here,
                        // since the game-service check takes the fragment as its argument.
                        if (GuestLoginP.this.getFragment() == null) {
                            return;
                        }
                        // 游戏服是否已暂停服务
                        InterfaceImplHelper.getInstance().getGameServiceState(GuestLoginP.this.getFragment(), new InterfaceImplHelper.OnGameServiceStateChecked() {
                            @Override
                            public void onChecked(boolean gameServiceClosed, String closeNotice) {
                                // The loading dialog shown before the request is dismissed here,
                                // once both calls have answered.
                                GuestLoginP.this.getActivity().getLoadingDialog().dismiss();
                                if (gameServiceClosed) {
                                    InterfaceImplHelper.getInstance().showGameServiceClosedDialog(GuestLoginP.this.getActivity(), closeNotice, new OneBtnNoticeSmallBtnDialog.OnDialogClick() {
                                        @Override
                                        public void onBtnClick() {
                                            // A closed service ends as a failed guest login: the
                                            // view gets null instead of a user.
                                            GuestLoginP.this.getView().guestLoginCallbackGame(null);
                                        }
                                    });
                                } else {
                                    GuestLoginP.this.getView().onGuestLoginSuccess(guest);
                                }
                            }
                        });
                    }

                    @Override
                    protected void onResFail(Response<User> response) {
                        // A server refusal and a request error report the same null result.
                        GuestLoginP.this.getView().guestLoginCallbackGame(null);
                    }

                    @Override
                    protected void onReqError(Throwable e) {
                        GuestLoginP.this.getView().guestLoginCallbackGame(null);
                    }
                });
    }

    @Override
    public void load() {
    }
}
