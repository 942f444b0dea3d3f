/*
 * Reports activation, role creation, login and payment both to the Tracking library and, as JSON,
 * to the stats server through ApiClient. The other reporting methods return early while
 * StatsConfigs.base_url is empty, and init is where it is set; init also starts the Tracking
 * library with the app key and channel from ThirdStatCheckU. Each reporting method hands its event
 * to trackDataToServer, which waits 6 s to fetch the oaid and report with it, then at 12 s sends a
 * fallback without oaid if no report was made. All events fill one static ParamsBean, built on
 * first use and then updated with the openid, the timestamp and, for payments, the order fields.
 */
package com.velvibex.thirdstats.reyun;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.velvibex.baselib.utils.ActivityU;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.NetU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.thirdstats.common.repository.http.ApiClient;
import com.velvibex.thirdstats.common.repository.modle.ParamsBean;
import com.velvibex.thirdstats.config.StatsConfigs;
import com.velvibex.thirdstats.tools.ThirdStatCheckU;
import com.reyun.tracking.sdk.Tracking;

public class ReYunTracking {

    /**
     * Both delays count from the trackDataToServer call: the oaid fetch starts at 6 s and the
     * fallback check runs at 12 s. Each report subtracts the matching delay from the current time
     * to get create_time.
     */
    private static final long CHECK_DELAY_TIME_MS = 1000 * 12;
    private static final long DELAY_TIME_MS = 1000 * 6;
    /**
     * Bound to the main looper, so the delayed runnables and the onTrackUp and onCheckTrackUp
     * callbacks all run on the main thread, one after another.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One bean shared by every event and every call; getParamsBean builds it on first use, and
     * getOaid reads a cached oaid from it.
     */
    private static ParamsBean paramsBean;
    /**
     * Each flag is set when its event's oaid report is sent, not when the server accepts it, and
     * the 12 s check reads it and then clears it. There is one flag per event type, not one per
     * call.
     */
    private static boolean isActiveUpSucc = false;
    private static boolean isLoginUpSucc = false;
    private static boolean isCreateRoleUpSucc = false;
    private static boolean isPayUpSucc = false;

    public static void init(final Activity activity, final int gameChannelId, final String base_url) {
        // base_url is stored before it is validated, so an empty value passed here leaves it empty
        // and the other reporting methods return early as well.
        StatsConfigs.base_url = base_url;
        if (StringU.isNullOrEmpty(StatsConfigs.base_url)) {
            LogU.e("[Tracking] --- base_url is null!");
            return;
        }
        if (!ActivityU.isActivityValid(activity)) {
            return;
        }
        if (!NetU.isNetOK(activity)) {
            LogU.e("[Tracking] --- network is invalid!");
            return;
        }
        // params[0] is used as the app key and params[1] as the channel; a null result stops the
        // whole init.
        String[] params = ThirdStatCheckU.getReYunTrackParams(activity);
        if (params == null) {
            return;
        }
        final String appKey = params[0];
        final String channelId = params[1];
        LogU.d("[Tracking] --- appKey = " + appKey + " ; channelId = " + channelId);

        Tracking.initWithKeyAndChannelId(activity.getApplication(), appKey, channelId);
        trackDataToServer(activity, new OnTrackDataToServer() {
            @Override
            public void onTrackUp(Activity activity, String oaid) {
                isActiveUpSucc = true;
                // Activation passes a null openId, so getParamsBean keeps any account id already
                // on the shared bean.
                ApiClient.getInstance().trackActive(activity,
                        getParamsBean(activity, channelId, gameChannelId, null, oaid, DELAY_TIME_MS));
            }

            @Override
            public void onCheckTrackUp(Activity activity) {
                if (!isActiveUpSucc) {
                    ApiClient.getInstance().trackActive(activity,
                            getParamsBean(activity, channelId, gameChannelId, null, "", CHECK_DELAY_TIME_MS));
                }
                // The flag is cleared whichever way the check went, so the next call of this event
                // starts from false.
                isActiveUpSucc = false;
            }
        });
    }

    public static void createRole(final String accountId, final Activity activity,
                                  final int gameChannelId) {
        if (StringU.isNullOrEmpty(StatsConfigs.base_url)) {
            LogU.e("[Tracking] --- base_url is null!");
            return;
        }
        if (!NetU.isNetOK(activity)) {
            LogU.e("[Tracking] --- network is invalid!");
            return;
        }
        String[] params = ThirdStatCheckU.getReYunTrackParams(activity);
        if (params == null) {
            return;
        }
        final String channelId = params[1];
        // The Tracking library gets the event at once; only the server report goes through the 6 s
        // and 12 s delays.
        Tracking.setRegisterWithAccountID(accountId);
        trackDataToServer(activity, new OnTrackDataToServer() {
            @Override
            public void onTrackUp(Activity activity, String oaid) {
                isCreateRoleUpSucc = true;
                ApiClient.getInstance().trackCreateRole(activity,
                        getParamsBean(activity, channelId, gameChannelId, accountId, oaid,
                                DELAY_TIME_MS));
            }

            @Override
            public void onCheckTrackUp(Activity activity) {
                if (!isCreateRoleUpSucc) {
                    ApiClient.getInstance().trackCreateRole(activity,
                            getParamsBean(activity, channelId, gameChannelId, accountId, "",
                                    CHECK_DELAY_TIME_MS));
                }
                isCreateRoleUpSucc = false;
            }
        });
    }

    public static void login(final String accountId, final Activity activity, final int gameChannelId) {
        if (StringU.isNullOrEmpty(StatsConfigs.base_url)) {
            LogU.e("[Tracking] --- base_url is null!");
            return;
        }
        if (!NetU.isNetOK(activity)) {
            LogU.e("[Tracking] --- network is invalid!");
            return;
        }
        String[] params = ThirdStatCheckU.getReYunTrackParams(activity);
        if (params == null) {
            return;
        }
        final String channelId = params[1];
        Tracking.setLoginSuccessBusiness(accountId);
        trackDataToServer(activity, new OnTrackDataToServer() {
            @Override
            public void onTrackUp(Activity activity, String oaid) {
                isLoginUpSucc = true;
                ApiClient.getInstance().trackLogin(activity,
                        getParamsBean(activity, channelId, gameChannelId, accountId, oaid,
                                DELAY_TIME_MS));
            }

            @Override
            public void onCheckTrackUp(Activity activity) {
                if (!isLoginUpSucc) {
                    ApiClient.getInstance().trackLogin(activity,
                            getParamsBean(activity, channelId, gameChannelId, accountId, "",
                                    CHECK_DELAY_TIME_MS));
                }
                isLoginUpSucc = false;
            }
        });
    }

    /**
     * @param payPlatType 支付类型
     */
    public static void pay(final String accountId, final Activity activity, final int gameChannelId,
                           final String orderId, final long amount, final String payPlatType) {
        if (StringU.isNullOrEmpty(StatsConfigs.base_url)) {
            LogU.e("[Tracking] --- base_url is null!");
            return;
        }
        if (!NetU.isNetOK(activity)) {
            LogU.e("[Tracking] --- network is invalid!");
            return;
        }
        String[] params = ThirdStatCheckU.getReYunTrackParams(activity);
        if (params == null) {
            return;
        }
        final String channelId = params[1];
        // amount is in fen; the tracking library takes yuan
        Tracking.setPayment(orderId, payPlatType, StatsConfigs.RE_YUN_PAY_CURRENCY_TYPE, amount / 100f);
        trackDataToServer(activity, new OnTrackDataToServer() {
            @Override
            public void onTrackUp(Activity activity, String oaid) {
                isPayUpSucc = true;
                // The server report carries the amount unconverted, e.g. 650 here where setPayment
                // above got 6.5.
                ApiClient.getInstance().trackPay(activity, getParamsBeanIncludePayParam(activity, channelId, gameChannelId,
                        accountId, oaid, DELAY_TIME_MS, orderId, amount, payPlatType));
            }

            @Override
            public void onCheckTrackUp(Activity activity) {
                if (!isPayUpSucc) {
                    ApiClient.getInstance().trackPay(activity, getParamsBeanIncludePayParam(activity, channelId, gameChannelId,
                            accountId, "", CHECK_DELAY_TIME_MS, orderId, amount, payPlatType));
                }
                isPayUpSucc = false;
            }
        });
    }

    public static void exitApp() {
        Tracking.exitSdk();
    }

    public static String getDeviceId() {
        return strToUpper(Tracking.getDeviceId());
    }

    public static void setDebugMode(boolean isDebug) {
        Tracking.setDebugMode(isDebug);
    }

    /**
     * The first runnable fetches the oaid after 6 s. The second runs at 12 s and sends a fallback
     * only if the first has not reported. An oaid that comes after the check sends nothing.
     */
    private static void trackDataToServer(final Activity activity, final OnTrackDataToServer onTrackDataToServer) {
        // A one-element array gives the runnables of this one call a shared, mutable flag, since a
        // captured local must be final.
        final boolean[] isChecked = {false};
        // 延迟获取 oaid 后上报，稍后再检查是否已上报，未上报则不带 oaid 补报
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getOaid(activity, new OnGetOaid() {
                    @Override
                    public void onGet(final String oaid) {
                        // Re-posted to the main looper, so the isChecked read is ordered against
                        // the check runnable, which also runs there. With one call of an event in
                        // flight, exactly one report results: either onTrackUp followed by a
                        // skipped check, or the fallback followed by a dropped onTrackUp.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isChecked[0]) onTrackDataToServer.onTrackUp(activity, oaid);
                            }
                        });
                    }
                });
            }
        }, DELAY_TIME_MS);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isChecked[0] = true;
                onTrackDataToServer.onCheckTrackUp(activity);
            }
        }, CHECK_DELAY_TIME_MS);
    }

    private static ParamsBean getParamsBean(Activity context, String channelId, int gameChannelId,
                                            String openId, String oaid, long subTime) {
        // Device fields, oaid among them, are filled only on this first build; later calls change
        // just openid, create_time and, through the pay path, the order fields.
        if (paramsBean == null) {
            paramsBean = new ParamsBean();
            paramsBean.setAd_device(strToUpper(Tracking.getDeviceId()));
            // ad_id joins the platform code and the channel, so channel 88 gives 1-88.
            paramsBean.setAd_id(StatsConfigs.RE_YUN_PLAT_CODE + // 平台号
                    StatsConfigs.PLAT_CHANNEL_SPLIT_CODE + channelId);
            paramsBean.setAndroidid(strToUpper(NetU.getAndroidId(context)));
            paramsBean.setImei1(strToUpper(Tracking.getDeviceId()));
            paramsBean.setImei2(strToUpper(Tracking.getImei2()));
            paramsBean.setOaid(strToUpper(oaid));
            paramsBean.setIdfa("");
            paramsBean.setIp(NetU.getIPAddress(context));
            paramsBean.setOs(1); // android
            paramsBean.setGame_channel_id(gameChannelId);
            paramsBean.setDevice_type(getDeviceTypeName());
            paramsBean.setIpv6("");
            paramsBean.setMac(NetU.getMAC(context));
        }

        // A null or empty openId keeps any account id already stored, e.g. activation after a
        // login still reports that login's account; a bean with no account id gets the empty
        // string.
        if (StringU.isNullOrEmpty(openId)) {
            if (StringU.isNullOrEmpty(paramsBean.getOpenid())) {
                // 设为空，后续有可能值会更新
                paramsBean.setOpenid("");
            }
        } else {
            paramsBean.setOpenid(openId);
        }

        // Backdated by the delay to approximate when the event call was made, e.g. a fallback at
        // 12 s stamps now minus 12 000 ms.
        paramsBean.setCreate_time(System.currentTimeMillis() - subTime);

        LogU.d("[Tracking] --- paramsBean = " + paramsBean.toString());
        return paramsBean;
    }

    private static ParamsBean getParamsBeanIncludePayParam(Activity context, String channelId, int gameChannelId,
                                                           String openId, String oaid, long subTime, String orderId, long amount,
                                                           String payPlatType) {
        // Writes the order fields onto the shared bean, where they stay for later events;
        // ApiClient strips them from non-pay requests.
        ParamsBean paramsBean = getParamsBean(context, channelId, gameChannelId, openId, oaid, subTime);
        paramsBean.setOrder_id(orderId);
        paramsBean.setAmount(amount);
        // 目前只支持人民币币种
        paramsBean.setCurrency_type(StatsConfigs.RE_YUN_PAY_CURRENCY_TYPE);
        paramsBean.setPayment_type(payPlatType);
        return paramsBean;
    }


    /**
     * Calls onGet with the empty string below API 21, with the bean's cached oaid when it has one,
     * and otherwise with the result of MdidSdkHelper.InitSdk.
     */
    private static void getOaid(Activity context, OnGetOaid onGetOaid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // 5.0以下没有oaid
            onGetOaid.onGet("");
            return;
        }
        // Once the bean holds a non-empty oaid, later events reuse it instead of calling InitSdk
        // again.
        if (paramsBean != null && StringU.isNotNullOrEmpty(paramsBean.getOaid())) {
            onGetOaid.onGet(paramsBean.getOaid());
            return;
        }
        MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
                // A null or unsupported supplier, or a null or empty OAID, yields the empty
                // string.
                if (idSupplier != null && idSupplier.isSupported()) {
                    String id = idSupplier.getOAID();
                    if (StringU.isNullOrEmpty(id)) id = "";
                    onGetOaid.onGet(id);
                    return;
                }
                onGetOaid.onGet("");
            }
        });
    }

    /**
     * Joins brand and model with a dash and drops the dash when one side is empty: X and Y give
     * X-Y, empty and Y give Y, and both empty give the empty string.
     */
    private static String getDeviceTypeName() {
        String brand = Build.BRAND;
        if (StringU.isNullOrEmpty(brand)) brand = "";
        String model = Build.MODEL;
        if (StringU.isNullOrEmpty(model)) model = "";
        String name = brand + "-" + model;
        if (StringU.isNullOrEmpty(brand)) name = model;
        if (StringU.isNullOrEmpty(model)) name = brand;
        if (StringU.isNullOrEmpty(brand) && StringU.isNullOrEmpty(model)) name = "";
        return name;
    }

    /**
     * Null, empty and the literal unknown are returned unchanged, so a null id stays null rather
     * than failing on toUpperCase.
     */
    private static String strToUpper(String s) {
        if (StringU.isNotNullOrEmpty(s) && !s.equals("unknown"))
            return s.toUpperCase();
        return s;
    }

    /**
     * onTrackUp receives the fetched oaid if it arrives before the 12 s check, and onCheckTrackUp
     * runs at 12 s on every call. Each reporting method implements both to send its own event.
     */
    private interface OnTrackDataToServer {
        void onTrackUp(Activity activity, String oaid);

        void onCheckTrackUp(Activity activity);
    }

    private interface OnGetOaid {
        void onGet(String oaid);
    }

}
