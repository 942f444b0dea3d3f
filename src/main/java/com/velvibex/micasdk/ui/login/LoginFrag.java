/*
 * Login screen for phone or email accounts: it checks input locally, hands it to LoginP, and turns
 * the presenter's results into the game callback. Tapping login hides the keyboard, then 50 ms
 * later phoneOrEmailLogin picks the email or phone path by whether the text contains '@'. Each
 * path checks network, account format and password before calling the matching LoginP method.
 * LoginP answers through onLoginSuccess, which either reports to the game and finishes the
 * activity or routes to real-name entry, or through callBackToGame(null) on failure. Remembered
 * accounts come from UserHelper and fill the account field, both at start and from a popup list
 * that is built lazily.
 */
package com.velvibex.micasdk.ui.login;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvibex.baselib.sdk.constant.MTSCallBackEventType;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.NetU;
import com.velvibex.baselib.utils.PxDpU;
import com.velvibex.baselib.utils.SoftKeyboardU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.baselib.view.callback.OnceClickListener;
import com.velvibex.baselib.view.decoration.RVDecoration;
import com.velvibex.baselib.view.tool.PopupWindowHelper;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BaseActivity;
import com.velvibex.micasdk.base.BaseBindPFragment;
import com.velvibex.micasdk.base.BasePresenter;
import com.velvibex.micasdk.config.SDKConfig;
import com.velvibex.micasdk.config.enums.AttentionLoginLogoutPayLimitType;
import com.velvibex.micasdk.config.enums.RealNameType;
import com.velvibex.micasdk.custom.tools.RvFastScroller;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.sharedpf.ConfigsHelper;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.InterfaceImpl;
import com.velvibex.micasdk.sdk.utils.CallbackDataCreateU;
import com.velvibex.micasdk.ui.FoundationActivity;
import com.velvibex.micasdk.ui.attention.AttentionGuestLoginLogoutPayLimitFrag;
import com.velvibex.micasdk.ui.login.adapter.RememberedAccountRVAdapter;
import com.velvibex.micasdk.ui.realname.RealNameFrag;
import com.velvibex.micasdk.ui.register.RegisterFrag;
import com.velvibex.micasdk.ui.resetpw.ForgetPwFrag;

import java.util.List;

public class LoginFrag extends BaseBindPFragment implements ILoginView
{
    /**
     * Static and bound to the main looper, so delayed runnables posted from any instance run on
     * the UI thread, where the views may be touched.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Added as a raw pixel count, not converted from dp, to the account area's width when the
     * popup is first built; an area 600 px wide gives a 604 px popup.
     */
    private static final int BG_TRANS_SPACE = 4;//记住帐号弹窗比帐号区域多出的宽度
    /**
     * Set by initPresenter; the login handlers rely on it being non-null before any login tap.
     */
    private LoginP loginP;
    
    private TextView tv_mts_title_name;
    private FrameLayout fl_mts_title_close;
    private TextView tv_mts_warning;
    private RelativeLayout rl_mts_account_area;
    private EditText edt_mts_account;
    private FrameLayout fl_mts_to_show_remembered_account;
    private EditText edt_mts_pw;
    private FrameLayout fl_mts_to_see_pw;
    private ImageView iv_mts_yes_or_no_see_pw;
    private TextView tv_mts_to_forget_pw;
    private Button btn_mts_login;
    private TextView tv_mts_to_guest_in;
    private TextView tv_mts_to_register;
    
    private PopupWindowHelper popupWindowHelper;
    private boolean isShowPw = false;
    
    @NonNull
    public static LoginFrag newInstance(@NonNull BaseActivity activity)
    {
        // Reuses the fragment already registered under this class's canonical name, so repeated
        // calls do not stack a second login screen; otherwise it creates a new one.
        LoginFrag frag = (LoginFrag) activity.getSupportFragmentManager().findFragmentByTag(LoginFrag.class.getCanonicalName());
        return frag == null ? new LoginFrag() : frag;
    }
    
    /**
     * Makes login the screen to show: sets the background when hosted by FoundationActivity,
     * clears fragBackTool with this fragment passed in, then shows it in SDKConfig.CONTAINER_ID.
     * activity must be non-null, since only the background step checks for null.
     */
    public static void clearOtherFragThenShow(BaseActivity activity)
    {
        if (activity != null && activity instanceof FoundationActivity)
        {
            ((FoundationActivity) activity).setBackground();
        }
        LoginFrag frag = newInstance(activity);
        activity.fragBackTool.clear(frag);
        activity.fragBackTool.show(SDKConfig.CONTAINER_ID, frag, true);
    }
    
    @Override
    public BasePresenter initPresenter()
    {
        // Keeps a typed reference in loginP so the login paths can call phoneLogin and emailLogin
        // without casting the base presenter.
        return loginP = new LoginP();
    }
    
    @Override
    protected int layoutRId()
    {
        return R.layout.mts_login_frag;
    }
    
    @Override
    protected void initViews()
    {
        tv_mts_title_name = rootView.findViewById(R.id.tv_mts_title_name);
        fl_mts_title_close = rootView.findViewById(R.id.fl_mts_title_close);
        tv_mts_warning = rootView.findViewById(R.id.tv_mts_warning);
        rl_mts_account_area = rootView.findViewById(R.id.rl_mts_account_area);
        edt_mts_account = rootView.findViewById(R.id.edt_mts_account);
        fl_mts_to_show_remembered_account = rootView.findViewById(R.id.fl_mts_to_show_remembered_account);
        edt_mts_pw = rootView.findViewById(R.id.edt_mts_pw);
        fl_mts_to_see_pw = rootView.findViewById(R.id.fl_mts_to_see_pw);
        iv_mts_yes_or_no_see_pw = rootView.findViewById(R.id.iv_mts_yes_or_no_see_pw);
        tv_mts_to_forget_pw = rootView.findViewById(R.id.tv_mts_to_forget_pw);
        btn_mts_login = rootView.findViewById(R.id.btn_mts_login);
        tv_mts_to_guest_in = rootView.findViewById(R.id.tv_mts_to_guest_in);
        tv_mts_to_register = rootView.findViewById(R.id.tv_mts_to_register);
        
        tv_mts_title_name.setText(R.string.mts_pelnera_passport);
        fl_mts_title_close.setVisibility(View.VISIBLE);
    
        //预设显示上一次登录成功的帐号
        List<User> userList = UserHelper.getInstance().getUserList(activity);
        if (userList != null && !userList.isEmpty())
        {
            // The first stored user is treated as the last login; its email is shown when present,
            // otherwise its phone number. A null or empty list leaves the field blank.
            User user = userList.get(0);
            edt_mts_account.setText(StringU.isNotNullOrEmpty(user.getEmail()) ? user.getEmail() : user.getPhoneNum());
        }
    }
    
    @Override
    protected void setViewsEvent()
    {
        fl_mts_title_close.setOnClickListener(new OnceClickListener()
        {
            @Override
            public void onOnceClick(View v)
            {
                // finishActByUser is the user-initiated close; this fragment sends no game
                // callback for it.
                activity.finishActByUser();
            }
        });
        
        fl_mts_to_show_remembered_account.setOnClickListener(new OnceClickListener()
        {
            @Override
            public void onOnceClick(View v)
            {
                showRememberAccountPopup();
            }
        });
    
        fl_mts_to_see_pw.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int index = edt_mts_pw.getSelectionStart();//记录点击事件发生时，光标所在的位置
                // Each tap flips isShowPw, and both the icon and the transformation method follow
                // the new value, so a second tap masks the text again.
                isShowPw = !isShowPw;
                iv_mts_yes_or_no_see_pw.setImageResource(isShowPw ? R.drawable.mts_ic_see_pw_yes : R.drawable.mts_ic_see_pw_no);
                if (isShowPw)
                {
                    //开始显示用户已输入的密码
                    edt_mts_pw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                else
                {
                    //开始掩盖用户已输入的密码（用小黑点）
                    edt_mts_pw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                edt_mts_pw.setSelection(index);//恢复之前的光标位置
            }
        });
        
        tv_mts_to_forget_pw.setOnClickListener(new OnceClickListener()
        {
            @Override
            public void onOnceClick(View v)
            {
                // Forgot-password, guest notice and register are shown in the same container on
                // top of this screen, without clearing it first as clearOtherFragThenShow does.
                activity.fragBackTool.show(SDKConfig.CONTAINER_ID, ForgetPwFrag.newInstance(activity), true);
            }
        });
        
        tv_mts_to_guest_in.setOnClickListener(new OnceClickListener()
        {
            @Override
            public void onOnceClick(View v)
            {
                // Guest entry does not log in directly; it first shows the attention screen with
                // the GUEST_LOGIN type.
                activity.fragBackTool.show(SDKConfig.CONTAINER_ID, AttentionGuestLoginLogoutPayLimitFrag.newInstance(activity, AttentionLoginLogoutPayLimitType.GUEST_LOGIN), true);
            }
        });
        
        tv_mts_to_register.setOnClickListener(new OnceClickListener()
        {
            @Override
            public void onOnceClick(View v)
            {
                activity.fragBackTool.show(SDKConfig.CONTAINER_ID, RegisterFrag.newInstance(activity), true);
            }
        });
    
        //登录
        btn_mts_login.setOnClickListener(new OnceClickListener()
        {
            @Override
            public void onOnceClick(View v)
            {
                SoftKeyboardU.hideSoftKeyboard(activity);
                // Hides the keyboard first and runs the checks 50 ms later on the main thread; the
                // delayed run reads the fields as they are when it fires, not when the button was
                // tapped.
                mainHandler.postDelayed(() -> phoneOrEmailLogin(), 50L);
            }
        });
    }
    
    private void phoneOrEmailLogin()
    {
        String account = edt_mts_account.getText().toString();
        if (StringU.isNullOrEmpty(account))
        {
            setTextViewWarning(R.string.mts_please_input_phone_or_email);
            return;
        }
    
        if (account.contains("@"))
        {
            emailLogin();
        }
        else
        {
            phoneLogin();
        }
    }
    
    /**
     * Checks in a fixed order and stops at the first failure: network (message dialog), phone
     * format, empty password, password format (inline warning). Only when all pass is
     * SDKConfig.PHONE_AREA sent as the area code.
     */
    private void phoneLogin()
    {
        if (!NetU.isNetOK(activity))
        {
            activity.getMsgDialog().show(getString(R.string.mts_need_check_net_setting));
            return;
        }
        
        String account = edt_mts_account.getText().toString();
        String password = edt_mts_pw.getText().toString();
        
        // Any input without '@' that is not a valid phone, such as a plain name, ends here with
        // the generic account error.
        if (!StringU.isPhone(account))
        {
            setTextViewWarning(R.string.mts_account_error);
            return;
        }
        if (StringU.isNullOrEmpty(password))
        {
            setTextViewWarning(R.string.mts_please_input_pw);
            return;
        }
        else if (!StringU.isPassword(password))
        {
            setTextViewWarning(R.string.mts_pw_format_error);
            return;
        }
        // Clears any earlier warning just before handing off, so an old message is not left on
        // screen during the request.
        clearTextViewWarning();
        loginP.phoneLogin(account, SDKConfig.PHONE_AREA, password);
    }
    
    /**
     * Same order of checks as phoneLogin, with StringU.isEmail as the account rule and no area
     * code; the presenter repeats the network check after this one.
     */
    private void emailLogin()
    {
        if (!NetU.isNetOK(activity))
        {
            activity.getMsgDialog().show(getString(R.string.mts_need_check_net_setting));
            return;
        }
        
        String account = edt_mts_account.getText().toString();
        String password = edt_mts_pw.getText().toString();
        
        if (!StringU.isEmail(account))
        {
            setTextViewWarning(R.string.mts_account_error);
            return;
        }
        if (StringU.isNullOrEmpty(password))
        {
            setTextViewWarning(R.string.mts_please_input_pw);
            return;
        }
        else if (!StringU.isPassword(password))
        {
            setTextViewWarning(R.string.mts_pw_format_error);
            return;
        }
        clearTextViewWarning();
        loginP.emailLogin(account, password);
    }
    
    /**
     * 登录成功，判断是否需要先填写实名信息
     */
    @Override
    public void onLoginSuccess(@NonNull User nowUser)
    {
        // Finishes only when the user is already verified or the stored config does not require
        // real names; isReal false with isMustRealName true goes to RealNameFrag instead, and no
        // game callback is sent here in that case.
        if (nowUser.isReal() || !ConfigsHelper.getInstance().isMustRealName())
        {
            callBackToGame(nowUser);
            activity.finishActNormal();
        }
        else
        {
            RealNameFrag.clearOtherFragThenShow(activity, RealNameType.LOGIN);
            //不关闭当前Activity
        }
    }
    
    @Override
    public void callBackToGame(@Nullable User user)
    {
        if (user != null)//数据不为空，表示登录成功
        {
            // Whether this login is part of an account switch picks the event:
            // ACCOUNT_SWITCH_SUCCESS or LOGIN_SUCCESS, both carrying the user data built by
            // CallbackDataCreateU.
            if (InterfaceImpl.getInstance().isAccountSwitchOperation())
            {
                InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.ACCOUNT_SWITCH_SUCCESS, CallbackDataCreateU.userData(user));
            }
            else
            {
                InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.LOGIN_SUCCESS, CallbackDataCreateU.userData(user));
            }
        }
        else//登录失败
        {
            if (InterfaceImpl.getInstance().isAccountSwitchOperation())
            {
                // On a failed switch the pre-switch user is saved back through
                // saveBeforeAccountSwitchUserInSP before ACCOUNT_SWITCH_FAIL is sent with empty
                // data; a plain login failure sends LOGIN_FAIL without that step.
                InterfaceImpl.getInstance().saveBeforeAccountSwitchUserInSP(activity);
                InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.ACCOUNT_SWITCH_FAIL, CallbackDataCreateU.emptyData());
            }
            else
            {
                InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.LOGIN_FAIL, CallbackDataCreateU.emptyData());
            }
        }
    }
    
    /**
     * Hides the keyboard, then 50 ms later builds the popup if needed, fills its list on first use
     * and shows it; all three steps run on the main thread.
     */
    private void showRememberAccountPopup()
    {
        SoftKeyboardU.hideSoftKeyboard(activity);
        mainHandler.postDelayed(() ->
        {
            initRememberAccountPopupView();
            setRememberAccountPopupData();
            // Guard for when creation did not yield a helper: it logs and skips showing instead of
            // failing.
            if (popupWindowHelper == null)
            {
                LogU.e("RememberAccountPopup is null");
                return;
            }
            popupWindowHelper.showPopup(-2);
        }, 50L);
    }
    
    private void dismissRememberAccountPopup()
    {
        if (popupWindowHelper != null)
        {
            popupWindowHelper.dismissPopup();
        }
    }
    
    @SuppressLint("UseCompatLoadingForDrawables")
    private void initRememberAccountPopupView()
    {
        // Built once and kept for the fragment's life; the width is read from the account area at
        // that first moment, so later size changes of the area are not applied. Height is 97 dp
        // converted to pixels.
        if (popupWindowHelper == null)
        {
            popupWindowHelper = new PopupWindowHelper();
            popupWindowHelper.initPopup(
                    rl_mts_account_area,
                    R.layout.mts_popup_remembered_account,
                    getResources().getDrawable(R.drawable.mts_bg_remembered_account_popup),
                    rl_mts_account_area.getWidth() + BG_TRANS_SPACE,
                    PxDpU.dip2px(97.0F)
            );
        }
    }
    
    /**
     * Fills the list only once: an adapter already set on the RecyclerView means data is loaded,
     * so accounts saved after the first opening are not added to this popup.
     */
    private void setRememberAccountPopupData()
    {
        // Fallback when called without a helper: it creates one and returns without loading data,
        // leaving that to the next call.
        if (popupWindowHelper == null)
        {
            initRememberAccountPopupView();
            return;
        }
        
        RecyclerView rv_remember_account = popupWindowHelper.getPopupWindow().getContentView().findViewById(R.id.rv_remember_account);
        //rv已设置过adapter时，不再重复加载数据
        if (rv_remember_account.getAdapter() != null)
        {
            return;
        }
        rv_remember_account.setLayoutManager(new LinearLayoutManager(activity));
        rv_remember_account.setHasFixedSize(true);
        rv_remember_account.addItemDecoration(new RVDecoration(activity, SDKConfig.ITEM_LINE_DECORATION, getResources().getColor(R.color.mts_edit_row_divider)));
        rv_remember_account.setNestedScrollingEnabled(false);
        
        List<User> userList = UserHelper.getInstance().getUserList(activity);
        RememberedAccountRVAdapter adapter = new RememberedAccountRVAdapter(activity, userList);
        // A pick prefers the phone number over the email, the reverse of the prefill in initViews.
        // The password is cleared only when the picked value differs from the current text, so
        // picking the same account keeps what was typed.
        adapter.setOnItemClick((position, itemView, user) ->
        {
            String phoneOrEmail;
            if (StringU.isNotNullOrEmpty(user.getPhoneNum()))
            {
                phoneOrEmail = user.getPhoneNum();
            }
            else
            {
                phoneOrEmail = user.getEmail();
            }
            if (!edt_mts_account.getText().toString().equals(phoneOrEmail))
            {
                edt_mts_pw.setText("");
            }
            edt_mts_account.setText(phoneOrEmail);
            dismissRememberAccountPopup();
        });
        rv_remember_account.setAdapter(adapter);
        bindFastScroller(rv_remember_account);
    }
    
    /**
     * 绑定RV滚动条
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void bindFastScroller(RecyclerView recyclerView)
    {
        // The thumb resource must be a selector, since it is cast to StateListDrawable; body and
        // head parts each get their own loaded drawables.
        StateListDrawable thumbDrawable = (StateListDrawable) getResources().getDrawable(R.drawable.mts_rv_ver_thumb_sel);
        Drawable trackDrawable = getResources().getDrawable(R.drawable.mts_rv_ver_track);
        StateListDrawable headThumbDrawable = (StateListDrawable) getResources().getDrawable(R.drawable.mts_rv_ver_thumb_sel);
        Drawable headTrackDrawable = getResources().getDrawable(R.drawable.mts_rv_ver_track);
        
        // Bar thickness of 2 dp and minimum thumb length of 8 dp, both converted to pixels, with
        // zero x and y offsets.
        int barThickness = PxDpU.dip2px(2.0F);

        int minLength = PxDpU.dip2px(8.0F);
        
        int offsetX = 0;
        int offsetY = 0;
        // Constructed only for its effect on recyclerView; no reference to the scroller is kept.
        new RvFastScroller(recyclerView, thumbDrawable, trackDrawable, headThumbDrawable, headTrackDrawable, barThickness, minLength, offsetX, offsetY);
    }
    
    /**
     * Nothing to fetch: the stored account list is read directly in initViews and
     * setRememberAccountPopupData.
     */
    @Override
    protected void loadData()
    {
    }
    
    private void clearTextViewWarning()
    {
        tv_mts_warning.setText("");
    }
    
    /**
     * Input problems show inline in tv_mts_warning, replacing any earlier text; network problems
     * use the message dialog instead.
     */
    private void setTextViewWarning(@StringRes int stringId)
    {
        tv_mts_warning.setText(stringId);
    }
    
    private void setTextViewWarning(String warning)
    {
        tv_mts_warning.setText(warning);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Dismisses the account popup on every pause, so a popup opened here does not stay on
        // screen once this fragment is paused.
        dismissRememberAccountPopup();
    }
}
