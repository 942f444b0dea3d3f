/*
 * Checks the repository rules for when the user agreement and the announce are due, a User's age
 * bands, the openid read from an access token, and the list of remembered accounts. ConfigsHelper
 * and UserHelper are singletons over Robolectric's application context, so their stored state
 * carries from one step to the next. Each test therefore drives them in a fixed order: it sets the
 * server's update times through initRemoteConfigs, then the read marks and saved times, then
 * asserts the due checks. Users are built from JSON with Gson, the way server answers arrive.
 */
package com.velvibex.micasdk.repository;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.velvibex.micasdk.repository.bean.User;
import com.velvibex.micasdk.repository.sharedpf.ConfigsHelper;
import com.velvibex.micasdk.repository.sharedpf.UserHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    /**
     * 86,400,000 ms; being a long, it keeps products such as 40 * DAY_MS (3,456,000,000, past the
     * int range) in long arithmetic.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConfigsHelper configs = ConfigsHelper.getInstance();

    /**
     * The agreement stays due until both the read mark and the saved update time are set, and
     * comes due again when the server's time moves past the saved one.
     */
    @Test
    public void agreementIsDueUntilReadWithItsUpdateTimeAndAgainWhenTheServerHasANewerOne() {
        serverTimes(1000, 2000);
        assertTrue(configs.isNeedShowAgreement(context));
        configs.setAgreementRead(context);
        // Reading alone does not clear it; only saveAgreementUpdateTime below, which records the
        // server's 2000, does.
        assertTrue(configs.isNeedShowAgreement(context));
        configs.saveAgreementUpdateTime(context);
        assertFalse(configs.isNeedShowAgreement(context));
        assertFalse(configs.isNeedDownLoadAgreement(context));

        // Agreement time 2001 is newer than the saved 2000, so both showing and downloading are
        // due again.
        serverTimes(1000, 2001);
        assertTrue(configs.isNeedShowAgreement(context));
        assertTrue(configs.isNeedDownLoadAgreement(context));
    }

    @Test
    public void announceIsDueWhenUnreadNewerOrReadOnAnEarlierDay() {
        // An empty announce text (first argument) is not due, even with an update time set and
        // nothing read.
        configs.initRemoteConfigs("", 1, configs.getUserAgreementUrl(), 1000, 2000, "", 1, new JsonArray());
        assertFalse(configs.isNeedShowAnnounce(context));

        serverTimes(1000, 2000);
        assertTrue(configs.isNeedShowAnnounce(context));
        configs.setAnnounceRead(context);
        configs.saveAnnounceUpdateTime(context);
        assertFalse(configs.isNeedShowAnnounce(context));

        // Announce time 1001 is newer than the saved 1000, so the announce is due despite the read
        // mark; saving the new time alone clears it.
        serverTimes(1001, 2000);
        assertTrue(configs.isNeedShowAnnounce(context));
        configs.saveAnnounceUpdateTime(context);
        assertFalse(configs.isNeedShowAnnounce(context));

        // read yesterday: shown again today
        context.getSharedPreferences("file_mts_config_save", Context.MODE_PRIVATE).edit()
                .putLong("key_announce_read_time", System.currentTimeMillis() - DAY_MS).commit();
        // The direct write above uses commit(), which stores synchronously, so this check already
        // sees a read time one DAY_MS back.
        assertTrue(configs.isNeedShowAnnounce(context));
    }

    /**
     * Guests belong to neither band whatever their age; otherwise age 7 is below 8, ages 8 to 17
     * are in the second band, and 18 is in neither.
     */
    @Test
    public void ageBandsLeaveGuestsOutAndSplitAt8And18() {
        User guest = user("{\"is_guest\":1,\"age\":5}");
        assertFalse(guest.isNonageBelow8());
        assertFalse(guest.isNonageOver8Below18());

        assertTrue(user("{\"age\":7}").isNonageBelow8());
        assertFalse(user("{\"age\":7}").isNonageOver8Below18());
        assertFalse(user("{\"age\":8}").isNonageBelow8());
        assertTrue(user("{\"age\":8}").isNonageOver8Below18());
        assertTrue(user("{\"age\":17}").isNonageOver8Below18());
        User adult = user("{\"age\":18}");
        assertFalse(adult.isNonageBelow8());
        assertFalse(adult.isNonageOver8Below18());
    }

    @Test
    public void openIdComesFromTheTokensFirstSegment() {
        // token("abc") puts {"openid":"abc","iat":1} in the Base64 first segment, and getOpenId
        // reads "abc" back from it.
        User fromServer = user("{\"access_token\":\"" + token("abc") + "\"}");
        assertEquals("abc", fromServer.getOpenId());

        // Refreshing from another user takes that user's token, and the openid follows it to
        // "def".
        fromServer.refreshLocalUser(user("{\"access_token\":\"" + token("def") + "\"}"));
        assertEquals("def", fromServer.getOpenId());
        // a token without a readable first segment keeps the openid known so far
        fromServer.setToken("nodots");
        assertEquals("def", fromServer.getOpenId());
        fromServer.setToken("bm90IGpzb24.sig");
        assertEquals("def", fromServer.getOpenId());
        fromServer.setToken("abcde.sig");
        assertEquals("def", fromServer.getOpenId());

        // With no openid known before, an unreadable token gives an empty openid rather than null.
        User unreadable = new User();
        unreadable.setToken("bm90IGpzb24.sig");
        assertEquals("", unreadable.getOpenId());
    }

    /**
     * Accounts saved with the same phone collapse into one entry, the list is sorted by last login
     * time with the latest first, and a guest becomes the current user without joining the list.
     */
    @Test
    public void rememberedAccountsReplaceTheSameAccountAndListTheLatestLoginFirst() {
        UserHelper users = UserHelper.getInstance();
        long now = System.currentTimeMillis();
        users.saveUser(context, remembered("13920000001", "", "t1", now - 40 * DAY_MS));
        users.saveUser(context, remembered("", "b@example.com", "t2", now - DAY_MS));
        // The email account logged in one day ago, so it comes before the phone account from 40
        // days ago; getAccount gives the phone or the email, whichever is set.
        assertEquals(List.of("b@example.com", "13920000001"), accounts(users.getUserList(context)));

        users.saveUser(context, remembered("13920000001", "", "t3", now));
        List<User> list = users.getUserList(context);
        // The phone account is saved again with time now, so it moves to the front and its entry
        // carries the new token t3.
        assertEquals(List.of("13920000001", "b@example.com"), accounts(list));
        assertEquals("t3", list.get(0).getToken());

        User guest = user("{\"access_token\":\"g\",\"is_guest\":1}");
        users.saveUser(context, guest);
        // The guest is not added to the remembered list, yet its token "g" is the current one.
        assertEquals(2, users.getUserList(context).size());
        assertEquals("g", users.getToken(context));

        // list.get(1) is the email account from the earlier read, so only the phone account
        // remains.
        users.delItemInUserList(context, list.get(1));
        assertEquals(List.of("13920000001"), accounts(users.getUserList(context)));
        users.clearUser(context);
    }

    /**
     * Always passes the non-empty announce text and the current agreement URL, so only the two
     * update times change between calls.
     */
    private void serverTimes(long announceUpdateTime, long agreementUpdateTime) {
        configs.initRemoteConfigs("公告", 1, configs.getUserAgreementUrl(), announceUpdateTime, agreementUpdateTime, "", 1, new JsonArray());
    }

    /**
     * Fields missing from the JSON keep the default values Gson gives them.
     */
    private static User user(String json) {
        return new Gson().fromJson(json, User.class);
    }

    /**
     * Encodes the JSON head with the standard Base64 encoder and appends ".sig" as a second
     * segment.
     */
    private static String token(String openId) {
        String head = "{\"openid\":\"" + openId + "\",\"iat\":1}";
        return Base64.getEncoder().encodeToString(head.getBytes(UTF_8)) + ".sig";
    }

    /**
     * Starts from a user holding only the access token, then sets the account fields and last
     * login time that the list compares.
     */
    private static User remembered(String phone, String email, String token, long lastLoginTime) {
        User user = user("{\"access_token\":\"" + token + "\"}");
        user.setPhoneNum(phone);
        user.setEmail(email);
        user.setLastLoginTime(lastLoginTime);
        return user;
    }

    /**
     * Keeps the list's order, so the assertions check the sorting as well as the contents.
     */
    private static List<String> accounts(List<User> users) {
        List<String> accounts = new ArrayList<>();
        for (User user : users) accounts.add(user.getAccount());
        return accounts;
    }
}
