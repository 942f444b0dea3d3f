/*
 * Stand-in for the SDK's account and "other" servers, for local runs and tests: phone/email accounts with the
 * MD5 password the client sends, SMS codes (printed on the console), guests, tokens, real-name. In memory.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import static stubserver.SdkServer.*;

final class AccountService {

    static final class Account {
        final String openid = randomHex(8);
        String phone = "", email = "", passwd = "", device = "", token = "", pi = "";
        boolean guest, real;
        int age;
        long unfreeze; // epoch seconds

        String account() {
            return !phone.isEmpty() ? phone : email;
        }
    }

    private static final class Sms {
        final String code;
        final long at = System.currentTimeMillis();

        Sms(String code) {
            this.code = code;
        }
    }

    private static final long SMS_VALID_MS = 5 * 60 * 1000;
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    private final SdkServer server;
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<String, Account> byPhone = new HashMap<>();
    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, Account> byOpenid = new HashMap<>();
    private final Map<String, Account> guestByDevice = new HashMap<>();
    private final Map<String, Sms> sms = new HashMap<>(); // "purpose:phone"
    private final Map<String, String> lastSms = new HashMap<>();

    AccountService(SdkServer server) {
        this.server = server;
        // accounts from the data file (email accounts have no sign-up request in the client)
        for (JsonElement e : server.data.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = newAccount();
            if (o.has("email")) byEmail.put(a.email = o.get("email").getAsString().toLowerCase(), a);
            if (o.has("phone")) byPhone.put(a.phone = o.get("phone").getAsString(), a);
            a.passwd = o.get("passwd").getAsString().toLowerCase();
            if (o.has("id_card")) {
                String err = realName(a, o.get("name").getAsString(), o.get("id_card").getAsString());
                if (err != null) throw new IllegalStateException("sdk.json account " + a.account() + ": " + err);
            }
        }
    }

    private Account newAccount() {
        Account a = new Account();
        byOpenid.put(a.openid, a);
        return a;
    }

    Account byToken(String token) {
        return token == null ? null : byToken.get(token);
    }

    Account byOpenid(String openid) {
        return byOpenid.get(openid);
    }

    private Account byAccount(String account) {
        Account a = byPhone.get(account);
        return a != null ? a : byEmail.get(account.toLowerCase());
    }

    static JsonObject tokenInvalid() {
        return fail(TOKEN_INVALID, "登录信息已失效，请重新登录");
    }

    /** The user as the client's User bean reads it. */
    private static JsonObject userJson(Account a) {
        JsonObject u = new JsonObject();
        u.addProperty("access_token", a.token);
        u.addProperty("age", a.age);
        u.addProperty("is_real", a.real ? 1 : 0);
        u.addProperty("is_guest", a.guest ? 1 : 0);
        u.addProperty("is_activation", 1);
        u.addProperty("is_adult", a.real && a.age >= 18 ? 1 : 0);
        u.addProperty("unfreeze_time", a.unfreeze > now() ? a.unfreeze : 0);
        u.addProperty("pi", a.pi);
        return u;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A new token replaces the account's old one; its first segment is Base64 JSON holding the openid. */
    private void issueToken(Account a) {
        byToken.remove(a.token);
        JsonObject head = new JsonObject();
        head.addProperty("openid", a.openid);
        head.addProperty("iat", now());
        a.token = Base64.getEncoder().encodeToString(GSON.toJson(head).getBytes(StandardCharsets.UTF_8))
                + "." + randomHex(16);
        byToken.put(a.token, a);
    }

    /** The checks of every login: frozen, game closed for good, test period. */
    private JsonObject login(Account a, boolean newToken) {
        if (a.unfreeze > now()) return fail(FROZEN, "账号已被封禁", userJson(a));
        if (server.configs.zoneState() == 2) return fail(SERVER_CLOSED, server.configs.closeNotice());
        if (!server.configs.mayLogin(a.account())) return fail(NO_TEST_QUALIFICATION, "当前为测试期间，您的账号没有测试资格");
        if (newToken) issueToken(a);
        return ok(userJson(a));
    }

    /***************************** requests *****************************/

    JsonObject guestRegister(Req r) {
        String device = r.str("device_num");
        if (device.isEmpty()) return fail(BAD_PARAM, "缺少设备号");
        Account a = guestByDevice.get(device);
        if (a == null) {
            a = newAccount();
            a.guest = true;
            a.device = device;
            guestByDevice.put(device, a);
        }
        return login(a, true);
    }

    JsonObject guestBindPhone(Req r) {
        Account a = byToken(r.token);
        if (a == null) return tokenInvalid();
        if (!a.guest) return fail(BAD_PARAM, "当前账号不是游客账号");
        String phone = r.str("phone_number");
        if (!phone.matches("\\d{5,15}") || r.str("passwd").isEmpty()) return fail(BAD_PARAM, "请输入正确的手机号和密码");
        // The client registers the phone first (SMS code), then binds it with the same password:
        // the guest takes that phone account over.
        Account registered = byPhone.get(phone);
        if (registered != null && !registered.passwd.equalsIgnoreCase(r.str("passwd"))) return fail(ALREADY_EXISTS, "该手机号已注册");
        a.guest = false;
        guestByDevice.remove(a.device);
        a.phone = phone;
        a.passwd = r.str("passwd").toLowerCase();
        byPhone.put(phone, a);
        return ok(userJson(a));
    }

    JsonObject phoneLogin(Req r) {
        Account a = byPhone.get(r.str("phone_number"));
        if (a == null || !a.passwd.equalsIgnoreCase(r.str("passwd"))) return fail(WRONG_ACCOUNT, "账号或密码错误");
        return login(a, true);
    }

    JsonObject emailLogin(Req r) {
        Account a = byEmail.get(r.str("email").toLowerCase());
        if (a == null || !a.passwd.equalsIgnoreCase(r.str("passwd"))) return fail(WRONG_ACCOUNT, "账号或密码错误");
        return login(a, true);
    }

    JsonObject autoLogin(Req r) {
        Account a = byToken(r.token);
        return a == null ? tokenInvalid() : login(a, false);
    }

    JsonObject accountInfo(Req r) {
        Account a = byToken(r.token);
        return a == null ? tokenInvalid() : ok(userJson(a));
    }

    JsonObject smsRegister(Req r) {
        String phone = r.str("phone_number");
        if (!phone.matches("\\d{5,15}")) return fail(BAD_PARAM, "请输入正确的手机号");
        if (byPhone.containsKey(phone)) return fail(ALREADY_EXISTS, "该手机号已注册");
        return sendSms("register", phone, r.str("area_code"));
    }

    JsonObject smsChangePassword(Req r) {
        String phone = r.str("phone_number");
        if (!byPhone.containsKey(phone)) return fail(NOT_FOUND, "该手机号未注册");
        return sendSms("change_password", phone, r.str("area_code"));
    }

    private JsonObject sendSms(String purpose, String phone, String areaCode) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        sms.put(purpose + ":" + phone, new Sms(code));
        lastSms.put(phone, code);
        System.out.println("[stubserver] SMS to " + areaCode + " " + phone + " (" + purpose + "): 验证码 " + code);
        JsonObject d = new JsonObject();
        d.addProperty("expire_in", SMS_VALID_MS / 1000);
        return ok(d);
    }

    /** A code is good once, for 5 minutes. */
    private boolean checkSms(String purpose, String phone, String code) {
        Sms s = sms.get(purpose + ":" + phone);
        if (s == null || !s.code.equals(code) || System.currentTimeMillis() - s.at > SMS_VALID_MS) return false;
        sms.remove(purpose + ":" + phone);
        return true;
    }

    JsonObject phoneRegister(Req r) {
        String phone = r.str("phone_number");
        if (!phone.matches("\\d{5,15}") || r.str("passwd").isEmpty()) return fail(BAD_PARAM, "请输入正确的手机号和密码");
        if (byPhone.containsKey(phone)) return fail(ALREADY_EXISTS, "该手机号已注册");
        if (!checkSms("register", phone, r.str("verify_code"))) return fail(WRONG_CODE, "验证码错误或已过期");
        Account a = newAccount();
        a.phone = phone;
        a.passwd = r.str("passwd").toLowerCase();
        a.device = r.str("device_num");
        byPhone.put(phone, a);
        issueToken(a);
        return ok(userJson(a));
    }

    JsonObject phoneChangePassword(Req r) {
        String phone = r.str("phone_number");
        Account a = byPhone.get(phone);
        if (a == null) return fail(NOT_FOUND, "该手机号未注册");
        if (r.str("new_passwd").isEmpty()) return fail(BAD_PARAM, "请输入新密码");
        if (!checkSms("change_password", phone, r.str("verify_code"))) return fail(WRONG_CODE, "验证码错误或已过期");
        a.passwd = r.str("new_passwd").toLowerCase();
        issueToken(a); // other sessions end
        return ok(userJson(a));
    }

    JsonObject emailChangePassword(Req r) {
        Account a = byEmail.get(r.str("email").toLowerCase());
        if (a == null) return fail(NOT_FOUND, "该邮箱未注册");
        if (r.str("new_passwd").isEmpty()) return fail(BAD_PARAM, "请输入新密码");
        // the answer carries no user, so the session goes on with its token
        a.passwd = r.str("new_passwd").toLowerCase();
        System.out.println("[stubserver] mail to " + a.email + ": 您的密码已修改");
        return ok(new JsonObject());
    }

    JsonObject realName(Req r) {
        Account a = byAccount(r.str("account"));
        if (a == null || !a.passwd.equalsIgnoreCase(r.str("passwd"))) return fail(WRONG_ACCOUNT, "账号或密码错误");
        boolean known = false;
        for (JsonElement t : server.data.getAsJsonArray("id_types")) {
            known |= t.getAsJsonObject().get("id").getAsString().equals(r.str("id_type"));
        }
        if (!known) return fail(BAD_PARAM, "不支持的证件类型");
        if (a.real) return fail(ALREADY_EXISTS, "该账号已完成实名认证");
        String err = realName(a, r.str("name").trim(), r.str("id_cards").trim());
        return err != null ? fail(BAD_ID_CARD, err) : ok(userJson(a));
    }

    /** Checks an 18-character id (birth date, check digit) and records it; returns the error or null. */
    private static String realName(Account a, String name, String id) {
        if (name.length() < 2) return "请输入正确的姓名";
        if (!id.matches("\\d{17}[\\dXx]")) return "身份证号格式不正确";
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
        if (Character.toUpperCase(id.charAt(17)) != "10X98765432".charAt(sum % 11)) return "身份证号校验失败";
        LocalDate birth;
        try {
            birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeParseException e) {
            return "身份证号中的出生日期有误";
        }
        LocalDate today = LocalDate.now();
        if (birth.isAfter(today)) return "身份证号中的出生日期有误";
        a.age = Period.between(birth, today).getYears();
        a.real = true;
        a.pi = randomHex(16);
        return null;
    }

    JsonObject idTypes(Req r) {
        return ok(server.data.getAsJsonArray("id_types").deepCopy());
    }

    /***************************** test accessors *****************************/

    String lastSmsCode(String phone) {
        return lastSms.get(phone);
    }

    void freeze(String account, long untilEpochSecond) {
        Account a = byAccount(account);
        if (a == null) throw new IllegalArgumentException("no account " + account);
        a.unfreeze = untilEpochSecond;
    }
}
