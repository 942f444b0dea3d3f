/*
 * Holds the relative endpoint paths that callers pass as the url argument of ApiCommon. ApiService
 * puts them unescaped into its "{method}" placeholder, so the slash in a value such as
 * "guest/register" reaches the server as a path separator. Each path is resolved against the base
 * URL that the service was built with.
 */
package com.velvibex.micasdk.repository.http;

public class ApiMethod {

    public static final String CONFIGS = "configs";//获取 资源服务 gameid 等配置信息

    public static final String GUEST_REGISTER = "guest/register";//游客注册
    public static final String GUEST_BIND_PHONE = "guest/bind_phone";//游客绑定手机

    public static final String PHONE_LOGIN = "phone/login";//手机号 登录接口
    public static final String EMAIL_LOGIN = "email/login";//邮箱 登录接口

    public static final String SMS_PHONE_REGISTER = "sms/phone_register";//短信注册
    public static final String PHONE_REGISTER = "phone/register";//手机号注册
    public static final String SMS_PHONE_CHANGE_PASSWORD = "sms/phone_change_password";//短信修改密码
    public static final String PHONE_CHANGE_PASSWORD = "phone/change_password";//找回密码

    public static final String REAL_NAME = "account/realname";//用户实名验证
    public static final String ID_TYPES_LIST = "account/id_types_list";//证件类型列表
    public static final String ACCOUNT_INFO = "account/info";//获取用户信息
    public static final String AUTO_LOGIN = "account/auto_login";//通过token获取用户信息

    public static final String EMAIL_CHANGE_PASSWORD = "email/change_password";//修改密码
    public static final String WX_CREATE_ORDER = "weixin/create_order";//微信创建订单
    public static final String WX_ORDER_CONFIRM = "weixin/order_confirm";//微信检查订单
    public static final String ALIPAY_CREATE_ORDER = "alipay/create_order";//支付宝创建订单
    public static final String ALIPAY_ORDER_CONFIRM = "alipay/order_confirm";//支付宝检查订单

    public static final String GAME_SERVICE_STATE = "zone/state";       //获取游戏状态信息
    public static final String GET_COLLECT_RES = "zone/collect_res";    //CDN获取资源包地址
    public static final String VERSION_INFO = "zone/client_res";        //获取资源版本信息
    public static final String GATE_INFO = "zone/gatelist";             //获取区服信息
    public static final String GET_GAME_RES_URLS="game_resource";         // 获取游戏资源的 CDN url
    /**
     * Has the same value as CONFIGS, so both constants reach one endpoint.
     */
    public static final String PAY_CONFIGS = "configs";           //获取支付配置信息


    /**
     * The only path with a file extension; like the others, it is appended to the base URL of the
     * ApiService that it is passed to.
     */
    public static final String TRACK = "t.gif";

}
