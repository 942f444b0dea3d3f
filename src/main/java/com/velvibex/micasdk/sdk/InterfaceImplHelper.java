/*
 * Runs the SDK's server-backed features for the host game. These include loading remote configs at
 * init, checking for a new announcement, sending tracking events, showing anti-addiction prompts,
 * requesting permissions, and fetching version, gate, collect-resource, game-resource and
 * service-state data. Most network methods follow one path: check connectivity and the init params
 * (game name, numeric channel id), subscribe to an ApiClient Observable, and file the Disposable
 * under the activity so onDestroy can cancel it. Results go back to the game through
 * InterfaceImpl's SDK callback as a success or fail event. The version-info and collect-res
 * responses set the audit flag; when the server is not in audit mode they ask InterfaceImpl to
 * init again, and config saving checks the audit flags. A single AndroidPermissionRequest serves
 * every permission call, so the host must forward its system results here.
 */
package com.velvibex.micasdk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.Base64;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velvibex.baselib.base.app.BaseConfig;
import com.velvibex.baselib.base.permission.AndroidPermissionRequest;
import com.velvibex.baselib.sdk.constant.MTSCallBackEventType;
import com.velvibex.baselib.sdk.constant.MTSCallbackField;
import com.velvibex.baselib.sdk.constant.MTSInitParamKey;
import com.velvibex.baselib.utils.ActivityU;
import com.velvibex.baselib.utils.FileU;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.NetU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.baselib.utils.TimeU;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.base.BaseActivity;
import com.velvibex.micasdk.base.BaseFragment;
import com.velvibex.micasdk.config.SDKConfig;
import com.velvibex.micasdk.custom.notify.LoadingDialog;
import com.velvibex.micasdk.custom.notify.MsgDialog;
import com.velvibex.micasdk.custom.notify.OneBtnNoticeDialog;
import com.velvibex.micasdk.custom.notify.OneBtnNoticeSmallBtnDialog;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.http.ApiClientAccount;
import com.velvibex.micasdk.repository.http.ApiClientConfig;
import com.velvibex.micasdk.repository.http.ApiClientOther;
import com.velvibex.micasdk.repository.http.ApiClientVersion;
import com.velvibex.micasdk.repository.http.download.DownLoadObserver;
import com.velvibex.micasdk.repository.http.download.DownloadAPI;
import com.velvibex.micasdk.repository.http.response.Response;
import com.velvibex.micasdk.repository.sharedpf.ConfigsHelper;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;
import com.velvibex.micasdk.sdk.utils.CallbackDataCreateU;
import com.velvibex.micasdk.ui.FoundationActivity;
import com.velvibex.micasdk.ui.FragPageEnum;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Reached only through getInstance, since the constructor is private, so the audit flags, the
 * disposable map and the permission requester are shared by every caller in the process.
 */
public class InterfaceImplHelper {

    /**
     * Shared Gson used to turn the permission name arrays into JSON array text for the permission
     * callbacks.
     */
    public static final Gson GSON = new Gson();

    /**
     * Holder idiom: INSTANCE is built when SingleHolder is first loaded, which happens on the
     * first getInstance call, and JVM class initialisation makes that build run once even when
     * several threads race.
     */
    private static class SingleHolder {
        private final static InterfaceImplHelper INSTANCE = new InterfaceImplHelper();
    }

    /**
     * Every permission request goes through this one object, so the results the system returns
     * must reach it through onRequestPermissionsResult and onActivityResult below.
     */
    private AndroidPermissionRequest permissionRequest; // 权限申请

    /**
     * Overwritten by each successfully parsed version-info or collect-res response: true when the
     * server reports audit mode. It stays false until one of those responses arrives and is passed
     * on as the force flag when init is rerun.
     */
    private boolean isMSDKConfigsMustCanCover = false; // 是否强制使用审核服返回的配置信息
    /**
     * Only ever set to true, in getConfigsDoSDKInit's forced branch, so it stays true for the life
     * of the process. While it is true, config responses that are not forced are not saved, which
     * keeps audit configs in place.
     */
    private boolean isAuditServerHadSavedConfigs = false; // 本地当前配置是否保存的是审核服配置

    /**
     * Maps activity.hashCode() to the subscriptions started for that activity. The Integer key
     * means the map holds no reference to the activity itself, and clearDisposable empties a set
     * but leaves its key in the map.
     */
    private ArrayMap<Integer, HashSet<Disposable>> disposableMap = new ArrayMap<>();

    private InterfaceImplHelper() {
        // Runs once, when the holder builds the single instance, so all permission work shares
        // this requester.
        if (permissionRequest == null) permissionRequest = new AndroidPermissionRequest();
    }

    /**
     * Read by callers to learn whether the last version or collect-res answer was in audit mode.
     */
    public boolean isMSDKConfigsMustCanCover() {
        return isMSDKConfigsMustCanCover;
    }

    public static InterfaceImplHelper getInstance() {
        return InterfaceImplHelper.SingleHolder.INSTANCE;
    }

    /**
     * Builds a new dialog on each call with the shared translucent style. Callers chain
     * setDurationMillis and show on the result.
     */
    public MsgDialog newMsgDialog(Context context) {
        return new MsgDialog(context, R.style.CommonTransHalfDialog);
    }

    /**
     * Builds a new loading dialog on each call. Each request owns its own dialog and dismisses it
     * from its own observer.
     */
    public LoadingDialog newLoadingDialog(Context context) {
        return new LoadingDialog(context, R.style.CommonTransHalfDialog);
    }

    /**
     * 获取服务器sdk配置，并进行sdk初始化
     */
    public void getConfigsDoSDKInit(@NonNull Activity activity, boolean isRetry, boolean isSDKConfigsMustCanCover) {
        // With no network only a toast is shown: no INIT_FAIL is sent and the init state is left
        // alone, so the game can simply call again later.
        if (!NetU.isNetOK(activity)) {
            newMsgDialog(activity).setDurationMillis(3000)
                    .show(activity.getString(R.string.mts_need_check_net_setting));
            return;
        }

        // Read before the request and captured by the observer. They are sent only with
        // INIT_SUCCESS; every failure path sends empty strings instead.
        String appUUID = NetU.getAppUUID(activity);
        String mac = NetU.getMAC(activity);

        String gameName = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.GAME_NAME);
        // A missing game name fails at once: the fail toast is scheduled and INIT_FAIL is sent,
        // with no request made.
        if (StringU.isNullOrEmpty(gameName)) {
            showInitFailMsgDialog(activity, isRetry);

            InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.INIT_FAIL,
                    CallbackDataCreateU.initData("", ""));

            LogU.e("init param gameName is necessary!!! now it is : null");
            return;
        }

        String gameChannelIdStr = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.GAME_CHANNEL_ID);
        // The null check comes first, then the numeric check. For example "12" passes, while "12a"
        // or a missing value fails with INIT_FAIL.
        if (gameChannelIdStr == null || !StringU.checkStrIsNum(gameChannelIdStr)) {
            showInitFailMsgDialog(activity, isRetry);

            InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.INIT_FAIL,
                    CallbackDataCreateU.initData("", ""));

            LogU.e("init param game_channel_id must be a number!!! now it is : " + gameChannelIdStr);
            return;
        }

        int gameChannelId = Integer.parseInt(gameChannelIdStr);
        LoadingDialog loadingDialog = newLoadingDialog(activity);
        // One per call. Whichever runs first, the delayed show or any observer callback, sets it to
        // false, so this call's loading dialog is shown at most once and never after the response.
        boolean[] isLoadingStillNeed = {true}; // 异步操作前会有一个1秒的短暂延时，后才会展示loading，用以判断此时loading是否还需要展示
        // The configs response is a JSON array of key/value entries, which
        // analysisAndSaveConfigsJson turns into stored configs.
        ApiClientAccount.getInstance()
                .configs(gameName, gameChannelId)
                .subscribe(new Observer<Response<JsonArray>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registered first so that onDestroy for this activity can cancel the
                        // request and stop the callbacks below from running.
                        addDisposable(d, activity);

                        // 若一秒后loading依然未销毁则展示，若中间已经销毁则不展示
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (isLoadingStillNeed[0]) {
                                loadingDialog.show();
                                isLoadingStillNeed[0] = false;
                            }
                        }, isRetry ? 0L : 1000L);  // 重试时不等待
                    }

                    @Override
                    public void onNext(Response<JsonArray> result) {
                        // Clearing the flag before dismissing means a delayed show that has not
                        // run yet finds false and does nothing.
                        isLoadingStillNeed[0] = false;
                        loadingDialog.dismiss();
                        try {
                            // A server error code marks init as not successful, schedules the fail
                            // toast, and sends INIT_FAIL only when a callback is registered.
                            if (!result.isSuccess()) {
                                InterfaceImpl.getInstance().setInitSuccess(false);

                                showInitFailMsgDialog(activity, isRetry);

                                if (InterfaceImpl.getInstance().getSdkCallback() != null)
                                    InterfaceImpl.getInstance().getSdkCallback().onBack(
                                            MTSCallBackEventType.INIT_FAIL, CallbackDataCreateU.initData("", ""));

                                LogU.e("init get SDK configs request, fail:\ncode:%s\nmsg:%s", result.getCode(), result.getMsg());
                                return;
                            }

                            JsonArray data = result.getData();
                            // A null or empty array also counts as failure, so init can only
                            // succeed after receiving at least one config entry.
                            if (data == null || data.isJsonNull() || data.size() == 0) {
                                InterfaceImpl.getInstance().setInitSuccess(false);

                                showInitFailMsgDialog(activity, isRetry);

                                if (InterfaceImpl.getInstance().getSdkCallback() != null)
                                    InterfaceImpl.getInstance().getSdkCallback().onBack(
                                            MTSCallBackEventType.INIT_FAIL, CallbackDataCreateU.initData("", ""));

                                LogU.e("init get SDK configs request, data is null");
                                return;
                            }

                            // Forced calls always save and mark audit configs as stored. Unforced
                            // calls save only while no audit configs are stored. For example,
                            // after an audit-mode save, a later normal init keeps the audit
                            // configs.
                            if (isSDKConfigsMustCanCover) {
                                // 使用审核服数据时总是覆盖，并标记本地已保存审核服数据
                                isAuditServerHadSavedConfigs = true;
                                // Parsing throws on an entry with a wrong-typed or missing v or
                                // update_time. The catch below turns that into INIT_FAIL.
                                analysisAndSaveConfigsJson(data);
                            } else {
                                if (!isAuditServerHadSavedConfigs) { // 若已经为本地存储审核服数据，则不接收正式服数据；若非，则更新数据
                                    analysisAndSaveConfigsJson(data);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Configs that fail to parse are not saved, so init fails as with no data.
                            InterfaceImpl.getInstance().setInitSuccess(false);
                            showInitFailMsgDialog(activity, isRetry);
                            if (InterfaceImpl.getInstance().getSdkCallback() != null)
                                InterfaceImpl.getInstance().getSdkCallback().onBack(
                                        MTSCallBackEventType.INIT_FAIL, CallbackDataCreateU.initData("", ""));
                            return;
                        }

                        // Only a retry shows a success toast; a first init succeeds silently apart
                        // from the callback.
                        if (isRetry)
                            newMsgDialog(activity).setDurationMillis(3000)
                                    .show(activity.getString(R.string.mts_sdk_init_success));

                        // This check reads the flag before the setInitSuccess(true) below. If the
                        // two were swapped, no success callback would ever be sent.
                        if (!InterfaceImpl.getInstance().isInitSuccess()  // 若已经初始化成功过，则不再回调成功信息
                                && InterfaceImpl.getInstance().getSdkCallback() != null) {
                            InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.INIT_SUCCESS,
                                    CallbackDataCreateU.initData(appUUID, mac));
                        }
                        InterfaceImpl.getInstance().setInitSuccess(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // RxJava ends a stream with either onError or onComplete, never both, so
                        // cleanup is repeated here.
                        isLoadingStillNeed[0] = false;
                        loadingDialog.dismiss();

                        InterfaceImpl.getInstance().setInitSuccess(false);

                        showInitFailMsgDialog(activity, isRetry);

                        if (InterfaceImpl.getInstance().getSdkCallback() != null)
                            InterfaceImpl.getInstance().getSdkCallback().onBack(
                                    MTSCallBackEventType.INIT_FAIL, CallbackDataCreateU.initData("", ""));

                        LogU.e("init get SDK configs request, fail:\ne:%s", e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        // Also clears the flag for a stream that completes without sending any
                        // value.
                        isLoadingStillNeed[0] = false;
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Folds the entries into local values and stores them all in one initRemoteConfigs call. Each
     * entry is an object with a string k and a value v; notice and user_agreement entries also
     * need update_time. Unknown keys are skipped, and when a key repeats, the last one wins. Keys
     * that do not appear are passed on as the defaults set here: empty texts, switches of 1, times
     * of 0 and an empty resource array. A wrong-typed value throws, and the exception goes to the
     * caller.
     */
    public void analysisAndSaveConfigsJson(JsonArray dataArray) throws Exception {
        JsonArray gameResArray = new JsonArray();
        String notice = "";
        String userAgreement = "";
        int realSwitch = 1;
        int antiAddictionSwitch = 1;
        String qq = "2257575059";
        long noticeUpdateTime = 0L;
        long userAgreementUpdateTime = 0L;
        for (JsonElement jsonElement : dataArray) {
            if (jsonElement.isJsonObject() && !jsonElement.isJsonNull()) {
                JsonObject dataJO = jsonElement.getAsJsonObject();
                // Only the first branch whose k matches is taken. getAsString throws if k is an
                // object or array.
                if (dataJO.has("k") && dataJO.get("k").getAsString().equals("real_switch")) {
                    realSwitch = dataJO.get("v").getAsInt();
                } else if (dataJO.has("k") && dataJO.get("k").getAsString().equals("notice")) {
                    notice = dataJO.get("v").getAsString();
                    noticeUpdateTime = dataJO.get("update_time").getAsLong();
                } else if (dataJO.has("k") && dataJO.get("k").getAsString().equals("user_agreement")) {
                    userAgreement = dataJO.get("v").getAsString();
                    userAgreementUpdateTime = dataJO.get("update_time").getAsLong();
                } else if (dataJO.has("k") && dataJO.get("k").getAsString().equals("pay_qq")) {
                    qq = dataJO.get("v").getAsString();
                } else if (dataJO.has("k") && dataJO.get("k").getAsString().equals("anti_addiction_switch")) {
                    antiAddictionSwitch = dataJO.get("v").getAsInt();
                } else if (dataJO.has("k") && dataJO.get("k").getAsString().equals("game_resource")) {
                    // The value is kept only when v is a JSON array; otherwise the empty default
                    // array is passed on.
                    JsonElement gameResArr = dataJO.get("v");
                    if (StringU.isJsonArray(gameResArr)) {
                        gameResArray = gameResArr.getAsJsonArray();
                    }
                }
            }
        }

        // All seven values are passed on every call, so a key missing from this response is saved
        // as its default from the top of the method.
        ConfigsHelper.getInstance().initRemoteConfigs(notice, realSwitch, userAgreement, noticeUpdateTime,
                userAgreementUpdateTime, qq, antiAddictionSwitch, gameResArray);
    }

    /**
     * The overload without a flag always uses the first-attempt delay of 1 s.
     */
    protected void showInitFailMsgDialog(Activity activity) {
        showInitFailMsgDialog(activity, false);
    }

    /**
     * Posting to the main looper lets this run from any thread. The 1 s or 0 s delay matches the
     * loading-dialog delay, so the fail toast appears on the same timing.
     */
    protected void showInitFailMsgDialog(Activity activity, boolean isRetry) {
        // 延时展示初始化失败提示
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            newMsgDialog(activity).setDurationMillis(3000)
                    .show(activity.getString(R.string.mts_sdk_init_fail));
        }, isRetry ? 0L : 1000L);  // 重试时不等待
    }

    /**
     * 新用户协议文件是否需要下载
     *
     * @return true=不需要重新下载   false=需要重新下载
     */
    public boolean isLocalAgreementFileValid(Activity activity) {
        // 需要重新下载，返回false
        if (ConfigsHelper.getInstance().isNeedDownLoadAgreement(activity)) {
            // A download is needed, for instance after a newer agreement was announced, so the
            // local copy counts as invalid whatever it contains.
            return false;
        }

        // 本地没有文件，返回false
        File userAgreementFile = new File(BaseConfig.getSdkFiles(activity), SDKConfig.AGREEMENT_FILE_NAME);
        // The file is looked up in the same folder and under the same name that downLoadAgreement
        // and deleteAgreementFileWhenFail use.
        if (!userAgreementFile.exists()) {
            return false;
        }

        // Compares the server's MD5 with the base64 MD5 computed from the local file. If reading
        // the file throws, the FILE_READ_DEFAULT_MD5 constant is compared instead.
        String fileMd5Remote = ConfigsHelper.getInstance().getAgreementFileMd5(activity);
        String fileMd5 = ConfigsHelper.FILE_READ_DEFAULT_MD5;
        try {
            fileMd5 = FileU.calculateBase64Md5(userAgreementFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogU.d("fileMd5Remote = " + fileMd5Remote + " ; fileMd5 = " + fileMd5);
        // 服务器返回值与本地计算值匹配，则不用重新下载，返回true
        return fileMd5Remote.equals(fileMd5);
    }

    public void downLoadAgreement(Activity activity, String fileUrl, DownLoadObserver<File> observer) {
        // Saves the download to the SDK files folder under AGREEMENT_FILE_NAME, the path the check
        // and delete methods expect, and reports progress through the given observer.
        new DownloadAPI().downloadFile(fileUrl, BaseConfig.getSdkFiles(activity),
                SDKConfig.AGREEMENT_FILE_NAME, observer);
    }

    /**
     * Reads the file on the io scheduler and delivers on the main thread. It emits one value and
     * never calls onComplete; an exception thrown while reading reaches the subscriber's onError.
     */
    public Observable<String> getFileString(String dirPath, String fileName) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                emitter.onNext(FileU.getString(dirPath, fileName));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 删除用户协议文件
     */
    public void deleteAgreementFileWhenFail(Activity activity) {
        // Called after a failed download so that a partial file is not later hashed as the
        // agreement.
        File userAgreementFile = new File(BaseConfig.getSdkFiles(activity), SDKConfig.AGREEMENT_FILE_NAME);
        if (userAgreementFile.exists()) {
            userAgreementFile.delete();
        }
    }

    /***************************** check new announce *****************************/

    public interface OnCheckedNewAnnounce {
        /**
         * Answered with true only when ConfigsHelper says the saved announcement should be shown.
         */
        void onChecked(boolean isNeedShowAnnounce);
    }

    public void checkNewAnnounceIsNeedShow(Activity activity,
                                           @NonNull OnCheckedNewAnnounce checkedListener) {

        // All later steps read the activity through this reference and check it with
        // ActivityU.isActivityValid before touching any UI.
        WeakReference<Activity> wrAct = new WeakReference<>(activity);

        // Unlike init, no toast is shown here; a missing network is simply answered with false.
        if (!NetU.isNetOK(wrAct.get())) {
            checkedListener.onChecked(false);
            return;
        }

        String gameName = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.GAME_NAME);
        if (StringU.isNullOrEmpty(gameName)) {
            LogU.e("announce get SDK configs request, gameName is null");
            checkedListener.onChecked(false);
            return;
        }

        String gameChannelIdStr = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.GAME_CHANNEL_ID);
        if (gameChannelIdStr == null || !StringU.checkStrIsNum(gameChannelIdStr)) {
            LogU.e("announce get SDK configs request, gameChanelId error");
            checkedListener.onChecked(false);
            return;
        }

        // Checked the same way as in init. Each invalid input answers false without making a
        // request.
        int gameChannelId = Integer.parseInt(gameChannelIdStr);
        LoadingDialog loadingDialog = newLoadingDialog(wrAct.get());
        // A one-element array lets the lambda and the observer change it. Being local, each check
        // has its own flag.
        boolean[] isCheckNewAnnounceLoadingStillNeed = {true};
        ApiClientAccount.getInstance()
                .configs(gameName, gameChannelId)
                .subscribe(new Observer<Response<JsonArray>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The disposable is registered before the validity check, so onDestroy can
                        // still cancel the request.
                        addDisposable(d, wrAct.get());
                        // An activity that is already invalid gets no delayed loading dialog.
                        if (!ActivityU.isActivityValid(wrAct.get())) return;

                        // 若1S后loading依然未销毁则展示，若中间已经销毁则不展示
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (isCheckNewAnnounceLoadingStillNeed[0]) {
                                loadingDialog.show();
                                isCheckNewAnnounceLoadingStillNeed[0] = false;
                            }
                        }, 1000);
                    }

                    @Override
                    public void onNext(Response<JsonArray> result) {
                        // The flag is cleared before the validity check, so a pending show is
                        // cancelled even when this callback returns early. In that early-return
                        // case the listener gets no answer.
                        isCheckNewAnnounceLoadingStillNeed[0] = false;

                        if (!ActivityU.isActivityValid(wrAct.get())) return;

                        loadingDialog.dismiss();
                        try {
                            if (!result.isSuccess()) {
                                checkedListener.onChecked(false);
                                LogU.e("announce get SDK configs request, fail:\ncode:%s\nmsg:%s",
                                        result.getCode(), result.getMsg());
                                return;
                            }

                            JsonArray data = result.getData();
                            if (data == null || data.isJsonNull() || data.size() == 0) {
                                LogU.e("announce get SDK configs request, data is null");
                                checkedListener.onChecked(false);
                                return;
                            }

                            // The fresh configs are saved without checking the audit flags. The
                            // announcement decision then reads the saved values through
                            // ConfigsHelper.
                            InterfaceImplHelper.getInstance().analysisAndSaveConfigsJson(data);

                            boolean isNeedShowNewAnnounce = ConfigsHelper
                                    .getInstance().isNeedShowAnnounce(wrAct.get());

                            checkedListener.onChecked(isNeedShowNewAnnounce);
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogU.e("announce get SDK configs request, json analysis fail");
                            checkedListener.onChecked(false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Same order as onNext: cancel the pending show, then touch the UI only if
                        // the activity is still valid.
                        isCheckNewAnnounceLoadingStillNeed[0] = false;

                        if (!ActivityU.isActivityValid(wrAct.get())) return;

                        loadingDialog.dismiss();
                        checkedListener.onChecked(false);
                    }

                    @Override
                    public void onComplete() {
                        // A stream that completes without data leaves the listener unanswered;
                        // only the dialog is cleaned up.
                        isCheckNewAnnounceLoadingStillNeed[0] = false;

                        if (!ActivityU.isActivityValid(wrAct.get())) return;

                        loadingDialog.dismiss();
                    }
                });
    }

    /***************************** track *****************************/

    /**
     * 数据埋点
     *
     * @param trackType 数据埋点类型
     * @param extInfo   额外参数
     */
    public void trackRequest(@NonNull Activity activity, String trackType, ArrayMap<String, String> extInfo) {
        // An event sent while offline is dropped, not queued; only a toast is shown.
        if (!NetU.isNetOK(activity)) {
            newMsgDialog(activity).setDurationMillis(3000)
                    .show(activity.getString(R.string.mts_need_check_net_setting));
            return;
        }

        // Tracking needs a stored login token, and openid is read from the token itself.
        String tokenStr = UserHelper.getInstance().getToken(activity);
        if (StringU.isNullOrEmpty(tokenStr)) {
            LogU.e("trackRequest cant submit, user token is null");
            return;
        }

        String openIdStr = "";
        // The token is split on dots, and the first part is Base64-decoded as JSON. For "aaa.bbb"
        // that means decoding "aaa" and reading its openid. A token with no dot is skipped, openid
        // stays empty, and the event is dropped.
        String[] tokenStrArr = tokenStr.split("\\.");
        if (tokenStrArr.length > 1) {
            String header = new String(Base64.decode(tokenStrArr[0], Base64.DEFAULT));
            try {
                JsonElement headerJE = JsonParser.parseString(header);
                // Text that is not JSON, or a missing openid field, lands in the catch and leaves
                // openIdStr empty.
                openIdStr = headerJE.getAsJsonObject().get("openid").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (StringU.isNullOrEmpty(openIdStr)) {
            LogU.e("trackRequest cant submit, token info openId is necessary!!! now it is : null");
            return;
        }

        String gameName = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.GAME_NAME);
        if (StringU.isNullOrEmpty(gameName)) {
            LogU.e("trackRequest cant submit, init param gameName is necessary!!! now it is : null");
            return;
        }

        String gameChannelIdStr = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.GAME_CHANNEL_ID);
        if (gameChannelIdStr == null || !StringU.checkStrIsNum(gameChannelIdStr)) {
            LogU.e("trackRequest cant submit, init param game_channel_id must be a number!!! now it is : " + gameChannelIdStr);
            return;
        }
        Integer.parseInt(gameChannelIdStr);

        // The game must supply game_user_id in extInfo, or the event is not sent.
        String gameUserIdStr = extInfo.get("game_user_id");
        if (StringU.isNullOrEmpty(gameUserIdStr)) {
            LogU.e("trackRequest cant submit, param game_user_id is necessary!!! now it is : null");
            return;
        }

        // every extra entry, then the gathered values
        HashMap<String, String> queryMap = new HashMap<>(extInfo);
        // The fixed keys overwrite any same-named extInfo entries. For example,
        // {game_user_id:"42", level:"3"} goes out as level and game_user_id 42, plus openid,
        // game_name, game_channel_id and track_type.
        queryMap.put("openid", openIdStr);
        queryMap.put("game_name", gameName);
        queryMap.put("game_channel_id", gameChannelIdStr);
        queryMap.put("game_user_id", gameUserIdStr);
        queryMap.put("track_type", trackType);
        // Fire and forget: the outcome is only logged, and no SDK callback is sent either way.
        ApiClientOther.getInstance()
                .track(queryMap)
                .subscribe(new Observer<Response<JsonObject>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d, activity);
                    }

                    @Override
                    public void onNext(Response<JsonObject> result) {
                        if (!result.isSuccess())
                            LogU.e("trackRequest fail, code = " + result.getCode() + " ; msg = " + result.getMsg());
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogU.e("trackRequest fail, e : " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /***************************** anti addiction *****************************/

    public void attentionCurTimePlayed(@NonNull Activity activity,
                                       long playedSecond, long playTimeUpperLimitSecond, int isHoliday) {
        // Decides whether to open a time-over page, show a ten-minute warning, or let play
        // continue. A missing user sends ANTI_ADDICTION_ERROR, and an adult sends
        // ANTI_ADDICTION_PASS before any timing is done.
        User user = UserHelper.getInstance().getUser(activity);
        if (user == null) {
            LogU.e("no user, user is null !");

            InterfaceImpl.getInstance().getSdkCallback().onBack(
                    MTSCallBackEventType.ANTI_ADDICTION_ERROR, new ArrayMap<>());
            return;
        }

        if (user.isAdult()) {
            LogU.w("not need anti-addiction, user is adult!");

            InterfaceImpl.getInstance().getSdkCallback().onBack(
                    MTSCallBackEventType.ANTI_ADDICTION_PASS, new ArrayMap<>());
            return;
        }

        // 默认游玩时长上限
        if (playTimeUpperLimitSecond <= 0) {
            if (user.isGuest()) { // 游客
                playTimeUpperLimitSecond = 1 * 60 * 60; // 1h
            } else if (!user.isGuest() && !user.isAdult()) { // 登录用户（未成年）
                if (isHoliday == 0) { // 工作日
                    // 1.5 * 3600 is exactly 5400.0, so the cast loses nothing.
                    playTimeUpperLimitSecond = (int) (1.5 * 60 * 60); // 1.5h
                } else if (isHoliday == 1) { // 休息日
                    playTimeUpperLimitSecond = 3 * 60 * 60; // 3h
                }
            }
        }

        // 剩余游玩时间，秒
        long leftSecond = playTimeUpperLimitSecond - playedSecond;

        // 剩余时间在(300,600]区间内时仅提示，其余情况展示防沉迷页面
        if ((!user.isGuest() && user.isAdult()) || leftSecond > 10 * 60 || leftSecond <= 5 * 60) {
            // 游玩时长
            float playTimeFloat = playedSecond / (60 * 60F);
            // 游玩时长上限
            float playTimeUpperLimitFloat = playTimeUpperLimitSecond / (60 * 60F);

            // 取一位小数点
            DecimalFormat df = new DecimalFormat("0.0");
            String playTime = df.format(playTimeFloat);
            String playTimeUpperLimit = df.format(playTimeUpperLimitFloat);

            // FoundationActivity reads these two keys to fill the time-over page. When a page is
            // opened, no SDK callback is sent from here.
            HashMap<FoundationActivity.AntiParamsKey, String> paramsMap = new HashMap<>();
            paramsMap.put(FoundationActivity.AntiParamsKey.PLAYED_TIME_H, playTime);
            paramsMap.put(FoundationActivity.AntiParamsKey.PLAY_TIME_UPPER_LIMIT_H, playTimeUpperLimit);

            if (user.isGuest()) { // 若为游客
                FoundationActivity.startShowAnti(activity, FragPageEnum.GUEST_TIME_OVER,
                        paramsMap);
            } else if (!user.isGuest() && !user.isAdult()) { // 若为登录用户(未成年)
                // Only isHoliday 1 picks the holiday page; every other value gets the normal-day
                // page.
                if (isHoliday == 1) { // 节假日
                    FoundationActivity.startShowAnti(activity, FragPageEnum.NONAGE_TIME_OVER_HOLIDAY,
                            paramsMap);
                } else { // 平日
                    FoundationActivity.startShowAnti(activity, FragPageEnum.NONAGE_TIME_OVER_NORMAL_DAY,
                            paramsMap);
                }
            } else {
                InterfaceImpl.getInstance().getSdkCallback().onBack(
                        MTSCallBackEventType.ANTI_ADDICTION_PASS, new ArrayMap<>());
            }
        } else {
            // PASS is sent right away, without waiting for the 3 s warning to close.
            String noticeMsg = activity.getString(R.string.mts_cur_left_play_time_10_m);
            newMsgDialog(activity).setDurationMillis(3000).show(noticeMsg);

            InterfaceImpl.getInstance().getSdkCallback().onBack(
                    MTSCallBackEventType.ANTI_ADDICTION_PASS, new ArrayMap<>());
        }
    }

    /**
     * Reports a reached limit. Guests get a one-button dialog that leads to the must-register
     * page. Minors get a 4 s toast that calls antiAddictionOut when cancelled. Neither branch
     * sends a callback itself.
     */
    public void attentionTimeOver(@NonNull Activity activity) {
        User user = UserHelper.getInstance().getUser(activity);
        if (user == null) {
            LogU.e("no user, user is null !");

            InterfaceImpl.getInstance().getSdkCallback().onBack(
                    MTSCallBackEventType.ANTI_ADDICTION_ERROR, new ArrayMap<>());
            return;
        }

        if (user.isAdult()) {
            LogU.w("not need anti-addiction, user is adult!");

            InterfaceImpl.getInstance().getSdkCallback().onBack(
                    MTSCallBackEventType.ANTI_ADDICTION_PASS, new ArrayMap<>());
            return;
        }

        if (user.isGuest()) { // 若为游客
            new OneBtnNoticeDialog(activity,
                    R.style.CommonTransHalfDialog).setContent(activity.getString(
                    R.string.mts_prevention_guest_game_time_over))
                    .show(new OneBtnNoticeDialog.OnDialogClick() {

                        @Override
                        public void onBtnClick() {
                            // Opens the register page only when the button is pressed; no SDK
                            // callback is sent at that point.
                            FoundationActivity.startShow(activity,
                                    FragPageEnum.USER_CENTER_GUEST_MUST_REGISTER);
                        }
                    });

        } else if (!user.isGuest() && !user.isAdult()) { // 若为登录用户(未成年)
            // antiAddictionOut runs from the cancel listener, so it waits until this dialog is
            // cancelled.
            newMsgDialog(activity).setDurationMillis(4000)
                    .show(activity.getString(R.string.mts_prevention_game_time_over))
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            InterfaceImpl.getInstance().antiAddictionOut(activity);
                        }
                    });

        } else {
            InterfaceImpl.getInstance().getSdkCallback().onBack(
                    MTSCallBackEventType.ANTI_ADDICTION_PASS, new ArrayMap<>());
        }
    }

    /**
     * Tells a minor that play is not allowed during the startTime to endTime window. The two
     * values fill the message format in that order, the text is left-aligned, and the dialog stays
     * for 6 s.
     */
    public void attentionNonageCantPlay(@NonNull Activity activity, String startTime, String endTime) {
        User user = UserHelper.getInstance().getUser(activity);
        if (user == null) {
            LogU.e("no user, user is null !");

            InterfaceImpl.getInstance().getSdkCallback().onBack(
                    MTSCallBackEventType.ANTI_ADDICTION_ERROR, new ArrayMap<>());
            return;
        }

        if (user.isAdult()) {
            LogU.w("not need anti-addiction, user is adult!");

            InterfaceImpl.getInstance().getSdkCallback().onBack(
                    MTSCallBackEventType.ANTI_ADDICTION_PASS, new ArrayMap<>());
            return;
        }

        // As in attentionTimeOver, nothing is sent to the game until the dialog is cancelled, and
        // then antiAddictionOut runs.
        newMsgDialog(activity).setDurationMillis(6000)
                .show(String.format(activity.getString(R.string.mts_prevention_nonage_cant_play_time_area),
                        startTime, endTime))
                .setMsg1TextViewGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        InterfaceImpl.getInstance().antiAddictionOut(activity);
                    }
                });
    }

    /***************************** permission *****************************/

    /**
     * 请求权限
     *
     * @param activity    权限申请所属页面
     * @param permissions 权限数组（必须）必填
     */
    public void requestPermissions(@NonNull Activity activity,
                                   String[] permissions, boolean isNecessary) {
        // isNecessary picks the requester method. Both paths report through the same two
        // callbacks, with PERMISSION_IS_NECESSARY set to "1" or "0" to tell them apart.
        if (isNecessary) {
            permissionRequest.requestNecessaryPermissionArr(activity, permissions,
                    new AndroidPermissionRequest.OnPermissionResult() {
                        @Override
                        public void onTotalSuccess() {
                            callbackAllPermissionSuccess(true);
                        }

                        @Override
                        public void onPartFailed(@NonNull String[] successPermissionArr,
                                                 @NonNull String[] failPermissionArr) {
                            callbackPartPermissionFailed(true, successPermissionArr, failPermissionArr);
                        }
                    });

        } else {
            permissionRequest.requestOptionalPermissionArr(activity, permissions,
                    new AndroidPermissionRequest.OnPermissionResult() {
                        @Override
                        public void onTotalSuccess() {
                            callbackAllPermissionSuccess(false);
                        }

                        @Override
                        public void onPartFailed(@NonNull String[] successPermissionArr,
                                                 @NonNull String[] failPermissionArr) {
                            callbackPartPermissionFailed(false, successPermissionArr, failPermissionArr);
                        }
                    });
        }
    }

    /**
     * The map is built first, but nothing is sent when no SDK callback is registered.
     */
    private void callbackAllPermissionSuccess(boolean isNecessary) {
        ArrayMap<MTSCallbackField, String> permissionInfoAM = new ArrayMap<>();
        permissionInfoAM.put(MTSCallbackField.PERMISSION_IS_NECESSARY, isNecessary ? "1" : "0");

        if (InterfaceImpl.getInstance().getSdkCallback() == null) return;
        InterfaceImpl.getInstance().getSdkCallback().onBack(
                MTSCallBackEventType.PERMISSION_ALL_SUCCESS, permissionInfoAM);
    }

    private void callbackPartPermissionFailed(boolean isNecessary,
                                              @NonNull String[] successPermissionArr,
                                              @NonNull String[] failPermissionArr) {
        ArrayMap<MTSCallbackField, String> permissionInfoAM = new ArrayMap<>();
        permissionInfoAM.put(MTSCallbackField.PERMISSION_IS_NECESSARY, isNecessary ? "1" : "0");
        // Arrays are serialised as JSON array text, for example ["android.permission.CAMERA"], so
        // the game can parse both lists.
        permissionInfoAM.put(MTSCallbackField.PERMISSION_SUCCESS_ARR, GSON.toJson(successPermissionArr));
        permissionInfoAM.put(MTSCallbackField.PERMISSION_FAILED_ARR, GSON.toJson(failPermissionArr));

        if (InterfaceImpl.getInstance().getSdkCallback() == null) return;
        InterfaceImpl.getInstance().getSdkCallback().onBack(
                MTSCallBackEventType.PERMISSION_PART_FAIL, permissionInfoAM);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Must be called from the host activity's own permission-result override, or pending
        // requests never learn their outcome.
        permissionRequest.onRequestPermissionsResult(activity, requestCode,
                permissions, grantResults);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        // The requester also receives activity results, so the host must forward onActivityResult
        // here.
        permissionRequest.onActivityResult(activity, requestCode, resultCode, data);
    }

    /***************************** version info *****************************/

    public void getVersionInfo(Activity activity, String versionName) {
        // VERSION_INFO_FAIL is sent before the toast, so the game hears about the failure even if
        // the toast never shows.
        if (!NetU.isNetOK(activity)) {
            InterfaceImpl.getInstance().getSdkCallback().onBack(
                    MTSCallBackEventType.VERSION_INFO_FAIL, CallbackDataCreateU.emptyData());

            newMsgDialog(activity).setDurationMillis(3000)
                    .show(activity.getString(R.string.mts_need_check_net_setting));
            return;
        }

        String gameChannelIdStr = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.GAME_CHANNEL_ID);
        if (gameChannelIdStr == null || !StringU.checkStrIsNum(gameChannelIdStr)) {
            InterfaceImpl.getInstance().getSdkCallback().onBack(
                    MTSCallBackEventType.VERSION_INFO_FAIL, CallbackDataCreateU.emptyData());

            LogU.e("getVersionInfo cant submit, init param game_channel_id must be a number!!! now it is : " + gameChannelIdStr);
            return;
        }
        // Unlike init, the game name is not needed here: the request uses only the channel id and
        // versionName.
        int gameChannelId = Integer.parseInt(gameChannelIdStr);

        ApiClientVersion.getInstance()
                .versionInfo(gameChannelId, versionName)
                .subscribe(new Observer<Response<JsonObject>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d, activity);
                    }

                    @Override
                    public void onNext(Response<JsonObject> result) {
                        if (result.isSuccess()) {
                            try {
                                JsonObject dataJO = result.getData();
                                if (StringU.isJson(dataJO)) {
                                    // IsAudit must be a boolean. If it is missing, a
                                    // NullPointerException lands in the catch and
                                    // VERSION_INFO_FAIL is sent.
                                    boolean isAudit = dataJO.get("IsAudit").getAsBoolean();
                                    // Set before the URL handling below, so a later parse failure
                                    // still leaves the new audit value in place.
                                    isMSDKConfigsMustCanCover = isAudit;

                                    if (isAudit) { // 若使用的是审核服
                                        // The base URLs are replaced only when Url is an object
                                        // and login, register and pay are all non-empty; otherwise
                                        // the current URLs stay. A missing key inside Url throws
                                        // and fails the call.
                                        if (StringU.isJson(dataJO.get("Url"))) {
                                            JsonObject urlJO = dataJO.get("Url").getAsJsonObject();
                                            String loginUrl = urlJO.get("login").getAsString();
                                            String registerUrl = urlJO.get("register").getAsString();
                                            String payUrl = urlJO.get("pay").getAsString();

                                            if (StringU.isNotNullOrEmpty(loginUrl) && StringU.isNotNullOrEmpty(registerUrl) && StringU.isNotNullOrEmpty(payUrl)) {
                                                InterfaceImpl.getInstance()
                                                        .resetBaseUrls(loginUrl, registerUrl, payUrl);
                                            }
                                        }
                                    } else { // 若使用 正式服
                                        // 若当前未处于初始化成功状态，则再进行初始化
                                        if (!InterfaceImpl.getInstance().isInitSuccess()) {
                                            InterfaceImpl.getInstance()
                                                    .getConfigsDoSDKInit(false, isMSDKConfigsMustCanCover);
                                        }
                                    }

                                    // Url is removed from the response object before forwarding,
                                    // so the game gets the remaining fields only. For example,
                                    // {"IsAudit":false,"Url":{...}} is forwarded as
                                    // {"IsAudit":false}.
                                    if (dataJO.has("Url")) dataJO.remove("Url");
                                    ArrayMap<MTSCallbackField, String> versionInfoAM = new ArrayMap<>();
                                    versionInfoAM.put(MTSCallbackField.VERSION_INFO, dataJO.toString());

                                    InterfaceImpl.getInstance().getSdkCallback().onBack(
                                            MTSCallBackEventType.VERSION_INFO_SUCCESS, versionInfoAM);
                                } else {
                                    InterfaceImpl.getInstance().getSdkCallback().onBack(
                                            MTSCallBackEventType.VERSION_INFO_FAIL, CallbackDataCreateU.emptyData());

                                    LogU.e("versionInfo request fail, data is null");
                                }

                            } catch (Exception e) {
                                InterfaceImpl.getInstance().getSdkCallback().onBack(
                                        MTSCallBackEventType.VERSION_INFO_FAIL, CallbackDataCreateU.emptyData());

                                LogU.e("versionInfo request fail, json analysis fail");
                                e.printStackTrace();
                            }
                        } else {
                            InterfaceImpl.getInstance().getSdkCallback().onBack(
                                    MTSCallBackEventType.VERSION_INFO_FAIL, CallbackDataCreateU.emptyData());

                            LogU.e("versionInfo request fail, code = " + result.getCode() + " ; msg = " + result.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        InterfaceImpl.getInstance().getSdkCallback().onBack(
                                MTSCallBackEventType.VERSION_INFO_FAIL, CallbackDataCreateU.emptyData());

                        LogU.e("versionInfo request fail, e : " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /***************************** gate info *****************************/

    public void getGateInfo(Activity activity, String versionName) {
        // versionName is passed to the request unchanged. The data array is forwarded to the game as
        // its JSON text.
        if (!NetU.isNetOK(activity)) {
            InterfaceImpl.getInstance().getSdkCallback().onBack(
                    MTSCallBackEventType.GATE_INFO_FAIL, CallbackDataCreateU.emptyData());

            newMsgDialog(activity).setDurationMillis(3000)
                    .show(activity.getString(R.string.mts_need_check_net_setting));
            return;
        }

        // Unlike version info, no channel id is checked; only versionName goes to the request.
        ApiClientConfig.getInstance()
                .gateInfo(versionName)
                .subscribe(new Observer<Response<JsonArray>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d, activity);
                    }

                    @Override
                    public void onNext(Response<JsonArray> result) {
                        if (result.isSuccess()) {
                            try {
                                JsonArray dataArr = result.getData();
                                // A null or non-JSON data value sends GATE_INFO_FAIL instead of
                                // forwarding it.
                                if (StringU.isJson(dataArr)) {
                                    ArrayMap<MTSCallbackField, String> gateInfoMap = new ArrayMap<>();
                                    gateInfoMap.put(MTSCallbackField.GATE_INFO, dataArr.toString());

                                    InterfaceImpl.getInstance().getSdkCallback().onBack(
                                            MTSCallBackEventType.GATE_INFO_SUCCESS, gateInfoMap);
                                } else {
                                    InterfaceImpl.getInstance().getSdkCallback().onBack(
                                            MTSCallBackEventType.GATE_INFO_FAIL, CallbackDataCreateU.emptyData());

                                    LogU.e("gateInfo request fail, data is null");
                                }

                            } catch (Exception e) {
                                InterfaceImpl.getInstance().getSdkCallback().onBack(
                                        MTSCallBackEventType.GATE_INFO_FAIL, CallbackDataCreateU.emptyData());

                                LogU.e("gateInfo request fail, json analysis fail");
                                e.printStackTrace();
                            }
                        } else {
                            InterfaceImpl.getInstance().getSdkCallback().onBack(
                                    MTSCallBackEventType.GATE_INFO_FAIL, CallbackDataCreateU.emptyData());

                            LogU.e("gateInfo request fail, code = " + result.getCode() + " ; msg = " + result.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        InterfaceImpl.getInstance().getSdkCallback().onBack(
                                MTSCallBackEventType.GATE_INFO_FAIL, CallbackDataCreateU.emptyData());

                        LogU.e("gateInfo request fail, e : " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /***************************** game res urls *****************************/

    public void getGameResUrls(Activity activity, String versionName) {
        // No request is made here. The URLs are built from configs that init has already saved, so
        // both a valid activity and a successful init are needed.
        if (!ActivityU.isActivityValid(activity) || !InterfaceImpl.getInstance().isInitSuccess()) {

            InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.GET_GAME_RES_URLS_FAIL,
                    CallbackDataCreateU.emptyData());
            return;
        }

        gameResUrlsSuffixParams(activity);
    }

    /**
     * Builds a JSON object string that maps each resource key to its URL with a query suffix. For
     * example, entry {"k":"map","v":"base"} with channel "7" and account "a b" gives
     * {"map":"base?game_channel_id=7&type_id=1&u=a+b"}.
     */
    private void gameResUrlsSuffixParams(Activity activity) {
        JsonArray gameResArr = ConfigsHelper.getInstance().getGameResJa();
        if (gameResArr == null || gameResArr.isJsonNull() || gameResArr.size() == 0) {

            InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.GET_GAME_RES_URLS_FAIL,
                    CallbackDataCreateU.emptyData());
            return;
        }

        // The account is URL-encoded as UTF-8, so a space becomes "+". With no user or an empty
        // account, the u parameter is left out.
        User user = UserHelper.getInstance().getUser(activity);
        String encodedAccount = "";
        if (user != null && StringU.isNotNullOrEmpty(user.getAccount())) {
            try {
                encodedAccount = URLEncoder.encode(user.getAccount(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        String gameChannelId = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.GAME_CHANNEL_ID);

        StringBuilder resultSB = new StringBuilder("{");
        // Entries that are not JSON objects are skipped. An object with no k or v throws, and
        // nothing catches that here.
        for (JsonElement jsonElement : gameResArr) {
            if (StringU.isJsonObject(jsonElement)) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                // The key and value text are appended as stored, without going through Gson.
                resultSB.append("\"");
                resultSB.append(jsonObject.get("k").getAsString());
                resultSB.append("\"");
                resultSB.append(":");
                resultSB.append("\"");
                resultSB.append(jsonObject.get("v").getAsString());
                resultSB.append("?").append("game_channel_id=").append(gameChannelId);
                resultSB.append("&").append("type_id=").append(1);
                if (StringU.isNotNullOrEmpty(encodedAccount)) {
                    resultSB.append("&").append("u=").append(encodedAccount);
                }
                resultSB.append("\"");
                resultSB.append(",");
            }
        }

        // Removes the trailing comma after the last entry. When no object entries exist only "{"
        // is left, the length is 1, and the result is "{}".
        if (resultSB.length() > 1)  // 最少有一个 "{"
            resultSB = new StringBuilder(resultSB.substring(0, resultSB.length() - 1));

        resultSB.append("}");

        ArrayMap<MTSCallbackField, String> gameResUrlAM = new ArrayMap<>();
        gameResUrlAM.put(MTSCallbackField.GAME_RES_URLS, resultSB.toString());

        // The success event is sent even when the result is "{}", because no entry in the array
        // was an object.
        InterfaceImpl.getInstance().getSdkCallback().onBack(MTSCallBackEventType.GET_GAME_RES_URLS_SUCCESS, gameResUrlAM);
    }

    /***************************** collect resource *****************************/

    public void getCollectRes(Activity activity, String versionName) {
        // Same flow as getVersionInfo, but this response uses the keys is_audit, an int, and urls
        // instead of IsAudit and Url.
        if (!NetU.isNetOK(activity)) {
            InterfaceImpl.getInstance().getSdkCallback().onBack(
                    MTSCallBackEventType.GET_COLLECT_RES_FAIL, CallbackDataCreateU.emptyData());

            newMsgDialog(activity).setDurationMillis(3000)
                    .show(activity.getString(R.string.mts_need_check_net_setting));
            return;
        }

        String gameChannelIdStr = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.GAME_CHANNEL_ID);
        if (gameChannelIdStr == null || !StringU.checkStrIsNum(gameChannelIdStr)) {
            InterfaceImpl.getInstance().getSdkCallback().onBack(
                    MTSCallBackEventType.GET_COLLECT_RES_FAIL, CallbackDataCreateU.emptyData());

            LogU.e("getCollectRes cant submit, init param game_channel_id must be a number!!! now it is : " + gameChannelIdStr);
            return;
        }
        int gameChannelId = Integer.parseInt(gameChannelIdStr);

        ApiClientVersion.getInstance()
                .getCollectRes(gameChannelId, versionName)
                .subscribe(new Observer<Response<JsonObject>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d, activity);
                    }

                    @Override
                    public void onNext(Response<JsonObject> result) {
                        try {
                            if (!result.isSuccess()) {
                                InterfaceImpl.getInstance().getSdkCallback().onBack(
                                        MTSCallBackEventType.GET_COLLECT_RES_FAIL, CallbackDataCreateU.emptyData());

                                LogU.e("getCollectRes request fail, code = " + result.getCode() +
                                        " ; msg = " + result.getMsg());
                                return;
                            }

                            JsonObject dataJO = result.getData();
                            if (!StringU.isJson(dataJO)) {
                                InterfaceImpl.getInstance().getSdkCallback().onBack(
                                        MTSCallBackEventType.GET_COLLECT_RES_FAIL, CallbackDataCreateU.emptyData());

                                LogU.e("getCollectRes request fail, data is null");
                                return;
                            }

                            // Only the value 1 means audit mode; 0 or any other number is treated
                            // as the normal server.
                            boolean isAudit = dataJO.get("is_audit").getAsInt() == 1;
                            isMSDKConfigsMustCanCover = isAudit;

                            if (isAudit) { // 若使用的是审核服
                                if (StringU.isJson(dataJO.get("urls"))) {
                                    JsonObject urlJO = dataJO.get("urls").getAsJsonObject();
                                    String loginUrl = urlJO.get("login").getAsString();
                                    String registerUrl = urlJO.get("register").getAsString();
                                    String payUrl = urlJO.get("pay").getAsString();

                                    if (StringU.isNotNullOrEmpty(loginUrl) && StringU.isNotNullOrEmpty(registerUrl) && StringU.isNotNullOrEmpty(payUrl)) {
                                        InterfaceImpl.getInstance()
                                                .resetBaseUrls(loginUrl, registerUrl, payUrl);
                                    }
                                }
                            } else { // 若使用 正式服
                                // 若当前未处于初始化成功状态，则再进行初始化
                                if (!InterfaceImpl.getInstance().isInitSuccess()) {
                                    InterfaceImpl.getInstance()
                                            .getConfigsDoSDKInit(false, isMSDKConfigsMustCanCover);
                                }
                            }

                            // The urls field is removed from the response object before the rest
                            // is forwarded as JSON text.
                            if (dataJO.has("urls")) dataJO.remove("urls");
                            ArrayMap<MTSCallbackField, String> collectResAM = new ArrayMap<>();
                            collectResAM.put(MTSCallbackField.COLLECT_RES, dataJO.toString());

                            InterfaceImpl.getInstance().getSdkCallback().onBack(
                                    MTSCallBackEventType.GET_COLLECT_RES_SUCCESS, collectResAM);

                        } catch (Exception e) {
                            InterfaceImpl.getInstance().getSdkCallback().onBack(
                                    MTSCallBackEventType.GET_COLLECT_RES_FAIL, CallbackDataCreateU.emptyData());

                            LogU.e("getCollectRes request fail, json analysis fail");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        InterfaceImpl.getInstance().getSdkCallback().onBack(
                                MTSCallBackEventType.GET_COLLECT_RES_FAIL, CallbackDataCreateU.emptyData());

                        LogU.e("getCollectRes request fail, e : " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /***************************** game service state *****************************/

    public interface OnGameServiceStateChecked {
        void onChecked(boolean isClosed, String msg);
    }

    /**
     * The subscription is not added to the disposable map, so onDestroy does not cancel this
     * request. The account sent is the phone number for phone users, otherwise the email, and
     * empty when there is no user.
     */
    public void getGameServiceState(@NonNull BaseFragment fragment,
                                    OnGameServiceStateChecked checkedListener) {
        String channelId = InterfaceImpl.getInstance().getInitParams().get(MTSInitParamKey.GAME_CHANNEL_ID);
        if (channelId == null || !StringU.checkStrIsNum(channelId)) {
            // Every failure, whether bad input, a server error or a parse error, is reported as
            // closed with the request-error message. So an unknown state is treated as closed.
            gameServiceClosed(checkedListener,
                    fragment.getString(R.string.mts_game_service_state_request_error));
            LogU.e("getGameServiceState cant submit, init param game_channel_id must be a number!!! now it is : " + channelId);
            return;
        }

        User user = UserHelper.getInstance().getUser(fragment.getContext());
        String account = "";
        if (user != null) {
            if (user.isPhoneUser()) {
                account = user.getPhoneNum();
            } else {
                account = user.getEmail();
            }
        }

        ApiClientConfig.getInstance()
                .gameServiceState(fragment, channelId, account)
                .subscribe(new Observer<Response<JsonObject>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Response<JsonObject> result) {
                        if (!result.isSuccess()) {
                            gameServiceClosed(checkedListener,
                                    fragment.getString(R.string.mts_game_service_state_request_error));
                            return;
                        }

                        try {
                            JsonObject dataJO = result.getData();
                            if (dataJO == null || dataJO.isJsonNull()) {
                                gameServiceClosed(checkedListener,
                                        fragment.getString(R.string.mts_game_service_state_request_error));
                                return;
                            }

                            if (dataJO.get("State") == null) {
                                gameServiceClosed(checkedListener,
                                        fragment.getString(R.string.mts_game_service_state_request_error));
                                return;
                            }

                            // State 1 means open and is answered with (false, null). State 0 means
                            // closed, with a message that depends on OpenTime. State 2 uses the
                            // server's PermanentCloseNotice. Any other value is reported closed
                            // with an empty message.
                            int state = dataJO.get("State").getAsInt();
                            if (state == 1) {
                                if (checkedListener != null) checkedListener.onChecked(false, null);
                                return;
                            }

                            String msg = "";
                            if (state == 0) {
                                if (dataJO.get("OpenTime") != null) {
                                    String openTimeStr = dataJO.get("OpenTime").getAsString();
                                    // An empty OpenTime gets the generic closed message, not a
                                    // time message.
                                    if (StringU.isNullOrEmpty(openTimeStr)) {
                                        gameServiceClosed(checkedListener, fragment.getString(R.string.mts_game_service_close));
                                        return;
                                    }

                                    // Reformats "yyyy-MM-dd HH:mm:ss" to "yyyy-MM-dd HH:mm",
                                    // dropping the seconds before the time goes into the message.
                                    openTimeStr = TimeU.stringToString(openTimeStr,
                                            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");
                                    msg = String.format(fragment.getString(R.string.mts_game_service_close_time), openTimeStr);
                                } else {
                                    msg = fragment.getString(R.string.mts_game_service_close);
                                }

                            } else if (state == 2) {
                                msg = dataJO.get("PermanentCloseNotice").getAsString();
                            }

                            gameServiceClosed(checkedListener, msg);
                        } catch (Exception e) {
                            gameServiceClosed(checkedListener,
                                    fragment.getString(R.string.mts_game_service_state_request_error));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogU.e("gameServiceState request fail, e : " + e.getMessage());
                        gameServiceClosed(checkedListener,
                                fragment.getString(R.string.mts_game_service_state_request_error));
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void gameServiceClosed(OnGameServiceStateChecked checkedListener, String msg) {
        // A null listener means the result is simply dropped.
        if (checkedListener != null) {
            checkedListener.onChecked(true, msg);
        }
    }

    public void showGameServiceClosedDialog(BaseActivity activity,
                                            String content,
                                            @NonNull OneBtnNoticeSmallBtnDialog.OnDialogClick clickListener) {
        // Nothing is shown for an invalid activity, and clickListener is not called in that case.
        if (!ActivityU.isActivityValid(activity)) return;

        // A FoundationActivity sets its background before the dialog goes over it.
        if (activity instanceof FoundationActivity)
            ((FoundationActivity) activity).setBackground();

        new OneBtnNoticeSmallBtnDialog(activity)
                .setContent(content)
                .setBtnText(activity.getString(R.string.mts_make_sure))
                .show(clickListener);
    }

    /***************************** init or destroy *****************************/

    public void onDestroy(@Nullable Activity activity) {
        // Cancels every request registered under this activity, then clears any open permission
        // dialog. A null activity skips the cancelling but still clears the dialog.
        clearDisposable(activity);

        if (permissionRequest != null) permissionRequest.clearDialog();
    }

    private void addDisposable(Disposable d, @NonNull Activity activity) {
        // Activities whose hashCode values are equal share one set. The set is created the first
        // time an activity subscribes.
        HashSet<Disposable> disposableHashSet = disposableMap.get(activity.hashCode());
        if (disposableHashSet == null) {
            disposableHashSet = new HashSet<>();
            disposableMap.put(activity.hashCode(), disposableHashSet);
        }

        disposableHashSet.add(d);
    }

    private void clearDisposable(@Nullable Activity activity) {
        // An empty map or a null activity means there is nothing to cancel.
        if (disposableMap == null || disposableMap.isEmpty() || activity == null) return;

        HashSet<Disposable> disposableHashSet = disposableMap.get(activity.hashCode());
        if (disposableHashSet == null || disposableHashSet.isEmpty()) return;

        for (Disposable disposable : disposableHashSet) {
            // Requests that already finished are skipped; only live ones are disposed.
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
        }
        // The emptied set stays in the map under its key and is reused if the same activity
        // subscribes again.
        disposableHashSet.clear();
    }

    /***************************** test *****************************/

    public void testUserInfoLog(Activity activity) {
        // Runs only when LogU logging is on. It writes the stored token, the current user and the
        // user history as one pretty-printed JSON block.
        if (LogU.isOpenLog) {
            String token = UserHelper.getInstance().getToken(activity);
            User user = UserHelper.getInstance().getUser(activity);
            List<User> userHistory = UserHelper.getInstance().getUserList(activity);

            Gson userGson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
            JsonObject userInfoJO = new JsonObject();
            userInfoJO.addProperty("token", token);
            if (user == null) {
                // A missing user is written as an empty string, so the user key is always present
                // in the output.
                userInfoJO.addProperty("user", "");
            } else {
                userInfoJO.add("user", userGson.toJsonTree(user, new TypeToken<User>() {
                }.getType()));
            }
            // The anonymous TypeToken subclass gives Gson the List<User> element type, which
            // erasure would otherwise hide.
            userInfoJO.add("userHistory", userGson.toJsonTree(userHistory, new TypeToken<List<User>>() {
            }.getType()));

            LogU.d("[saved user info]\n" + userGson.toJson(userInfoJO));
        }
    }

}
