/*
 * Loads the data behind a chat-robot screen over HTTP and hands the results to an IRobotView.
 * load() must run first: it sets the weak activity reference and the loading dialog that every
 * later request uses, then starts the prologue and config requests. getPrologue, getFAQ and
 * getIfHaveProblemInfo each check the network, show the shared loading dialog and dismiss it in
 * their callbacks. Their failures are shown to the user in a MsgDialog. getConfigs runs without a
 * dialog and stores polling intervals in SharedPfCS. Every callback first checks that the activity
 * is still valid and returns quietly if it is not, so the view is not touched after the screen is
 * gone.
 */
package com.velvibex.cs.ui.robot;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velvibex.baselib.httptools.OnResponse;
import com.velvibex.baselib.utils.ActivityU;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.NetU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.cs.R;
import com.velvibex.cs.base.BasePresenter;
import com.velvibex.cs.custom.notify.LoadingDialog;
import com.velvibex.cs.custom.notify.MsgDialog;
import com.velvibex.cs.repository.http.ApiClient;
import com.velvibex.cs.repository.http.Response;
import com.velvibex.cs.repository.http.poll.OnProblemInfoQueriedCallback;
import com.velvibex.cs.repository.http.poll.QueryUsersProblemOnce;
import com.velvibex.cs.repository.modle.FAQInfo;
import com.velvibex.cs.repository.modle.ProblemInfo;
import com.velvibex.cs.repository.modle.RobotIssuesItem;
import com.velvibex.cs.repository.sharedpf.SharedPfCS;
import com.velvibex.cs.sdk.CSLib;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RobotP extends BasePresenter<IRobotView> {

    /**
     * One dialog shared by the prologue, FAQ and problem-info requests; it is null until load()
     * runs, so those methods must not be called before it.
     */
    private LoadingDialog loadingDialog;
    /**
     * Weak so that pending network callbacks do not keep the activity alive; each callback checks
     * it with isActivityValid before using wrActivity.get().
     */
    private WeakReference<Activity> wrActivity;

    @Override
    public void load() {
        // Both fields are set before the two requests start, because getPrologue shows
        // loadingDialog at once and getConfigs reads wrActivity.get() to check the network.
        wrActivity = new WeakReference<>(getActivity());
        loadingDialog = new LoadingDialog(getActivity());
        getPrologue();
        getConfigs();
    }

    /**
     * Fetches the opening list of issue items, sorts it and numbers it, then passes it to showList
     * as a single group.
     */
    public void getPrologue() {
        if (!NetU.isNetOK(getActivity())) {
            new MsgDialog(getActivity()).show(getActivity().getString(R.string.mts_cs_need_check_net_setting));
            return;
        }
        loadingDialog.show();
        ApiClient.getInstance().getPrologue(new OnResponse.OnResponseString(getActivity()) {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // If the activity has been destroyed, the dialog is left undismissed and nothing
                // is shown, since both would need a live window.
                if (!ActivityU.isActivityValid(wrActivity)) {
                    return;
                }
                loadingDialog.dismiss();
                new MsgDialog(wrActivity.get()).show(wrActivity.get().getString(R.string.mts_cs_service_error));
            }

            @Override
            public void onResponse(String response) {
                if (!ActivityU.isActivityValid(wrActivity)) {
                    return;
                }
                loadingDialog.dismiss();
                if (StringU.isNullOrEmpty(response) || !StringU.isJson(response)) {
                    dataPrologueFailNotify(wrActivity);
                    return;
                }

                try {
                    Response<JsonElement> res = CSLib.GSON.fromJson(response, new TypeToken<Response<JsonElement>>() {
                    }.getType());
                    if (res == null) {
                        dataPrologueFailNotify(wrActivity);
                        return;
                    }
                    // A well-formed reply that reports failure shows the server's own message
                    // rather than the generic prologue error.
                    if (!res.isSuccess()) {
                        LogU.e("getPrologue request fail, code = " + res.getCode() + " ; msg = " + res.getMsg());
                        dataFailNotify(wrActivity, res.getMsg());
                        return;
                    }

                    if (res.getData().isJsonNull() || !res.getData().isJsonObject()) {
                        dataPrologueFailNotify(wrActivity);
                        return;
                    }

                    // A missing "content" key or a non-array value throws here, and the catch
                    // below turns that into the prologue failure dialog.
                    JsonArray dataArray = res.getData().getAsJsonObject().get("content").getAsJsonArray();
                    List<RobotIssuesItem> datas = CSLib.GSON.fromJson(dataArray, new TypeToken<List<RobotIssuesItem>>() {
                    }.getType());
                    if (datas != null && !datas.isEmpty()) {
                        // Orders items ascending by their sort field, so the numbering loop below
                        // follows display order.
                        Collections.sort(datas, new Comparator<RobotIssuesItem>() {
                            @Override
                            public int compare(RobotIssuesItem lhs, RobotIssuesItem rhs) {
                                return lhs.getSort() - rhs.getSort();
                            }
                        });

                        // Items with typeId "0" get issuesSort 0; every other item gets one more
                        // than the item before it, or 1 if it is first. For example, typeIds x, 0,
                        // y become 1, 0, 1, while 0, a, b become 0, 1, 2.
                        for (int i = 0; i < datas.size(); i++) {
                            if (datas.get(i).getTypeId().equals("0")) {
                                datas.get(i).setIssuesSort(0);
                            } else if (i == 0) {
                                datas.get(i).setIssuesSort(1);
                            } else {
                                datas.get(i).setIssuesSort(datas.get(i - 1).getIssuesSort() + 1);
                            }
                        }
                    }

                    // The view takes a list of groups; here there is always exactly one group,
                    // which may be null or empty if the content array was null or empty.
                    List<List<RobotIssuesItem>> robotIssuesItems = new ArrayList<>();
                    robotIssuesItems.add(datas);
                    getView().showList(robotIssuesItems);
                } catch (Exception e) {
                    dataPrologueFailNotify(wrActivity);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks QueryUsersProblemOnce for the user's current problem record and forwards it to the
     * view. The dialog is dismissed on every outcome while the activity is alive.
     */
    public void getIfHaveProblemInfo() {
        if (!NetU.isNetOK(getActivity())) {
            new MsgDialog(getActivity()).show(getActivity().getString(R.string.mts_cs_need_check_net_setting));
            return;
        }
        loadingDialog.show();
        QueryUsersProblemOnce.query(getActivity(), new OnProblemInfoQueriedCallback() {
            @Override
            public void onSuccess(ProblemInfo problemInfo) {
                if (!ActivityU.isActivityValid(wrActivity)) {
                    return;
                }
                loadingDialog.dismiss();
                getView().onGetProblemInfo(problemInfo);
            }

            @Override
            public void onFail(String errorMsg) {
                if (!ActivityU.isActivityValid(wrActivity)) {
                    return;
                }
                loadingDialog.dismiss();
                // Both failure callbacks show the message they are given unchanged, so the wording
                // comes from QueryUsersProblemOnce.
                new MsgDialog(wrActivity.get()).show(errorMsg);
            }

            @Override
            public void onNetConnectFail(String errorMsg) {
                if (!ActivityU.isActivityValid(wrActivity)) {
                    return;
                }
                loadingDialog.dismiss();
                new MsgDialog(wrActivity.get()).show(errorMsg);
            }
        });
    }

    /**
     * Fetches one FAQ entry by id and opens it through toFAQPage. It follows the same validation
     * steps as getPrologue, but uses the FAQ-specific error string.
     */
    public void getFAQ(long id) {
        if (!NetU.isNetOK(getActivity())) {
            new MsgDialog(getActivity()).show(getActivity().getString(R.string.mts_cs_need_check_net_setting));
            return;
        }
        loadingDialog.show();
        ApiClient.getInstance().getFaqById(id, new OnResponse.OnResponseString(getActivity()) {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                if (!ActivityU.isActivityValid(wrActivity)) {
                    return;
                }
                loadingDialog.dismiss();
                new MsgDialog(wrActivity.get()).show(wrActivity.get().getString(R.string.mts_cs_service_error));
            }

            @Override
            public void onResponse(String response) {
                if (!ActivityU.isActivityValid(wrActivity)) {
                    return;
                }
                loadingDialog.dismiss();
                if (StringU.isNullOrEmpty(response) || !StringU.isJson(response)) {
                    dataFAQFailNotify(wrActivity);
                    return;
                }

                try {
                    Response<JsonElement> res = CSLib.GSON.fromJson(response, new TypeToken<Response<JsonElement>>() {
                    }.getType());
                    if (res == null) {
                        dataFAQFailNotify(wrActivity);
                        return;
                    }
                    if (!res.isSuccess()) {
                        LogU.e("getFAQ request fail, code = " + res.getCode() + " ; msg = " + res.getMsg());
                        dataFailNotify(wrActivity, res.getMsg());
                        return;
                    }

                    // Only a JSON object is accepted as data; a null, primitive or array data
                    // field counts as a failed FAQ load.
                    if (res.getData().isJsonNull() || !res.getData().isJsonObject()) {
                        dataFAQFailNotify(wrActivity);
                        return;
                    }

                    // Gson maps the data object straight onto FAQInfo. A type mismatch throws into
                    // the catch, which shows the FAQ failure dialog.
                    FAQInfo info = CSLib.GSON.fromJson(res.getData(), new TypeToken<FAQInfo>() {
                    }.getType());
                    getView().toFAQPage(info);
                } catch (Exception e) {
                    dataFAQFailNotify(wrActivity);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the activity from the reference without a null check, so callers must already have
     * confirmed with isActivityValid that it is alive.
     */
    private void dataFailNotify(WeakReference<Activity> wrActivity, String msg) {
        new MsgDialog(wrActivity.get()).show(msg);
    }

    /**
     * Logs and shows the prologue-specific message; it is used for empty, non-JSON or wrongly
     * shaped prologue replies and for parse exceptions.
     */
    private void dataPrologueFailNotify(WeakReference<Activity> wrActivity) {
        LogU.e("getPrologue request fail, data is null");
        dataFailNotify(wrActivity, wrActivity.get().getString(R.string.mts_cs_prologue_data_fail));
    }

    private void dataProblemFailNotify(WeakReference<Activity> wrActivity) {
        LogU.e("getProblemsInfo request fail, data is null");
        dataFailNotify(wrActivity, wrActivity.get().getString(R.string.mts_cs_problem_data_fail));
    }

    /**
     * The FAQ counterpart of dataPrologueFailNotify: it logs and then shows the FAQ-specific
     * message.
     */
    private void dataFAQFailNotify(WeakReference<Activity> wrActivity) {
        LogU.e("getFAQ request fail, data is null");
        dataFailNotify(wrActivity, wrActivity.get().getString(R.string.mts_cs_faq_info_fail));
    }

    /**
     * Downloads polling settings and saves them through SharedPfCS. It only tells the view of
     * success or failure when a reply is handled; a missing network or a transport failure is just
     * logged.
     */
    private void getConfigs() {
        if (!NetU.isNetOK(wrActivity.get())) {
            LogU.e("network is disconnect, please check it!");
            return;
        }

        ApiClient.getInstance().getConfigs(new OnResponse.OnResponseString(wrActivity.get()) {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                LogU.e("getConfigs request fail : code = " + errorCode + " ; errorMessage = " + errorMessage);
            }

            @Override
            public void onResponse(String response) {
                // Unlike the other requests, onFailure above does no activity check because it
                // only logs. This branch calls the view, so it needs the check.
                if (!ActivityU.isActivityValid(wrActivity)) {
                    return;
                }
                if (StringU.isNullOrEmpty(response) || !StringU.isJson(response)) {
                    LogU.e("getConfigs request fail, data is null");
                    getView().onGetConfigsFail();
                    return;
                }

                try {
                    Response<JsonElement> res = CSLib.GSON.fromJson(response, new TypeToken<Response<JsonElement>>() {
                    }.getType());
                    if (res == null) {
                        LogU.e("getConfigs request fail, data is null");
                        getView().onGetConfigsFail();
                        return;
                    }
                    if (!res.isSuccess()) {
                        LogU.e("getConfigs request fail, code = " + res.getCode() + " ; msg = " + res.getMsg());
                        getView().onGetConfigsFail();
                        return;
                    }
                    if (res.getData().isJsonNull() || !res.getData().isJsonObject()) {
                        LogU.e("getConfigs request fail, data is null");
                        getView().onGetConfigsFail();
                        return;
                    }

                    // If "interval" is absent or not an array, the method returns without saving
                    // anything and without calling onGetConfigsSuccess or onGetConfigsFail.
                    JsonElement interval = res.getData().getAsJsonObject().get("interval");
                    if (!StringU.isJsonArray(interval)) {
                        return;
                    }

                    // The stored defaults are the starting values, and each recognised entry below
                    // overwrites one slot. Both arrays must have at least five slots for indexes 0
                    // to 4.
                    long[] pollProblemConfigs = SharedPfCS.getInstance().getDefaultPollProblemConfigs();
                    long[] pollMsgListConfigs = SharedPfCS.getInstance().getDefaultPollMsgListConfigs();
                    // Null and non-object entries are skipped. An entry counts only if "flag" is
                    // "problem" or "message", "k" is one of the five known keys and "v" is
                    // present; otherwise it is ignored. A later entry with the same flag and key
                    // overwrites an earlier one.
                    for (JsonElement jsonElement : interval.getAsJsonArray()) {
                        if (jsonElement.isJsonNull() || !jsonElement.isJsonObject()) continue;
                        JsonObject jo = jsonElement.getAsJsonObject();
                        if (jo.has("flag") && !jo.get("flag").isJsonNull() &&
                                jo.get("flag").getAsString().equals("problem")) {

                            if (jo.has("k") && jo.get("k").getAsString().equals("period_default")
                                    && jo.has("v")) {
                                // The three period values arrive in seconds and are stored in
                                // milliseconds. For example, flag "problem", k "period_default", v
                                // 5 sets slot 0 to 5000.
                                pollProblemConfigs[0] = jo.get("v").getAsLong() * 1000;
                            } else if (jo.has("k") && jo.get("k").getAsString().equals("period_up")
                                    && jo.has("v")) {
                                pollProblemConfigs[1] = jo.get("v").getAsLong() * 1000;
                            } else if (jo.has("k") && jo.get("k").getAsString().equals("period_up_up")
                                    && jo.has("v")) {
                                pollProblemConfigs[2] = jo.get("v").getAsLong() * 1000;
                            } else if (jo.has("k") && jo.get("k").getAsString().equals("up_limit")
                                    && jo.has("v")) {
                                // The two limit values are stored as received, without the ×1000
                                // scaling used for the periods.
                                pollProblemConfigs[3] = jo.get("v").getAsLong();
                            } else if (jo.has("k") && jo.get("k").getAsString().equals("up_up_limit")
                                    && jo.has("v")) {
                                pollProblemConfigs[4] = jo.get("v").getAsLong();
                            }
                        } else if (jo.has("flag") && !jo.get("flag").isJsonNull() &&
                                jo.get("flag").getAsString().equals("message")) {

                            // This branch uses the same key-to-slot mapping and scaling as the
                            // "problem" branch, but writes to the message-list array.
                            if (jo.has("k") && jo.get("k").getAsString().equals("period_default")
                                    && jo.has("v")) {
                                pollMsgListConfigs[0] = jo.get("v").getAsLong() * 1000;
                            } else if (jo.has("k") && jo.get("k").getAsString().equals("period_up")
                                    && jo.has("v")) {
                                pollMsgListConfigs[1] = jo.get("v").getAsLong() * 1000;
                            } else if (jo.has("k") && jo.get("k").getAsString().equals("period_up_up")
                                    && jo.has("v")) {
                                pollMsgListConfigs[2] = jo.get("v").getAsLong() * 1000;
                            } else if (jo.has("k") && jo.get("k").getAsString().equals("up_limit")
                                    && jo.has("v")) {
                                pollMsgListConfigs[3] = jo.get("v").getAsLong();
                            } else if (jo.has("k") && jo.get("k").getAsString().equals("up_up_limit")
                                    && jo.has("v")) {
                                pollMsgListConfigs[4] = jo.get("v").getAsLong();
                            }
                        }
                    }

                    // Saving happens only after the whole array has been read. A non-numeric "v"
                    // or any other parse error jumps to the catch first, so a partly updated
                    // config is never stored.
                    SharedPfCS.getInstance().setPollProblemConfigs(wrActivity.get(), pollProblemConfigs);
                    SharedPfCS.getInstance().setPollMsgListConfigs(wrActivity.get(), pollMsgListConfigs);
                    getView().onGetConfigsSuccess();
                } catch (Exception e) {
                    // Any exception while reading the reply, including a non-string "k" or "flag",
                    // ends as onGetConfigsFail with the stack trace printed.
                    LogU.e("getConfigs request fail, json analysis is fail");
                    getView().onGetConfigsFail();
                    e.printStackTrace();
                }
            }
        });
    }
}
