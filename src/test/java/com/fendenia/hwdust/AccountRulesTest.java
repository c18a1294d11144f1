/*
 * Checks the account rules of the login and register screens and the helper classes beneath them.
 * Validation cases are fed one after another into one screen, and the latest toast is read after
 * each click. Cases that reach the server wait for their toast instead. The network, string and
 * database helpers are called directly. Accounts made with newUser reach signed-in states without
 * going through the screens.
 */
package com.fendenia.hwdust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.SQLiteUtils;
import com.fendenia.hwdust.utils.StrUtils;
import com.fendenia.hwdust.utils.UrlUtils;
import com.fendenia.hwdust.view.LoginActivity;
import com.fendenia.hwdust.view.RegisterActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class AccountRulesTest extends AppTestBase {

    @Test
    public void loginRefusesBadFieldsWithoutAsking() {
        LoginActivity login = start(LoginActivity.class);
        // Each row is a username, a password and the expected toast. The second name has eight
        // characters raw but five once its spaces are trimmed, so its too-short message holds only
        // if the screen measures the trimmed name. A password of three spaces counts as empty in
        // the same way.
        String[][] cases = {
                {"", "secret1", "用户名不能为空！"},
                {"  abcde ", "secret1", "用户名不能少于6位！"},
                {"abcdef", "   ", "密码不能为空！"},
        };
        for (String[] c : cases) {
            type(login, R.id.et_username, c[0]);
            type(login, R.id.et_password, c[1]);
            click(login, R.id.bt_login);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // A condition that is already true makes waitUntil idle the main looper once and return.
        // Anything the clicks posted has therefore run before the two checks below.
        waitUntil("idle", () -> true);
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registerChecksItsFieldsAndTakenNames() throws Exception {
        RegisterActivity register = start(RegisterActivity.class);
        String taken = newUser("secret1");
        // Rows are username, password, repeated password and expected toast. The long name has 34
        // characters. The two special-character rows show that a space and a punctuation mark are
        // both refused.
        String[][] cases = {
                {"", "secret1", "secret1", "用户名不能为空！"},
                {"abcdef", "", "", "密码不能为空！"},
                {"abcde", "secret1", "secret1", "用户名长度不可少于6位！"},
                {"a234567890123456789012345678901234", "secret1", "secret1", "用户名长度过长！"},
                {"abc def", "secret1", "secret1", "用户名不可含有特殊字符！"},
                {"abc!def", "secret1", "secret1", "用户名不可含有特殊字符！"},
                {"abcdef", "12345", "12345", "密码长度不可少于6位！"},
                {"abcdef", "secret1", "secret2", "两次输入密码不一致！"},
        };
        for (String[] c : cases) {
            type(register, R.id.et_username, c[0]);
            type(register, R.id.et_password, c[1]);
            type(register, R.id.et_password2, c[2]);
            click(register, R.id.bt_register);
            assertEquals(c[0], c[3], ShadowToast.getTextOfLatestToast());
        }
        type(register, R.id.et_username, taken);
        type(register, R.id.et_password, "secret1");
        type(register, R.id.et_password2, "secret1");
        click(register, R.id.bt_register);
        waitForToast("该账号已存在");
        assertFalse(register.isFinishing());

        // A name with an at sign and dots passes the special-character check, as the StrUtils test
        // below shows. Both password fields still hold secret1 from the attempt above, so only the
        // name changes.
        String email = "mail" + System.nanoTime() % 100000 + "@example.com";
        type(register, R.id.et_username, email);
        click(register, R.id.bt_register);
        waitForToast("注册成功");
        login(email, "secret1");
    }

    @Test
    public void strUtilsChecksHashesRoundsAndFormats() {
        // A mobile number here has exactly eleven digits and starts with 1; ten or twelve digits,
        // a leading 2 or a letter are refused.
        assertTrue(StrUtils.isMobileNO("13812345678"));
        assertFalse(StrUtils.isMobileNO("1381234567"));
        assertFalse(StrUtils.isMobileNO("138123456789"));
        assertFalse(StrUtils.isMobileNO("23812345678"));
        assertFalse(StrUtils.isMobileNO("1381234567a"));
        assertTrue(StrUtils.isEmail("li.ming+1@mail.example.cn"));
        assertFalse(StrUtils.isEmail("li.ming@example"));
        assertFalse(StrUtils.isEmail("li.ming.example.com"));
        assertFalse(StrUtils.isEmail("li ming@example.com"));
        // Letters, digits, underscores, Chinese characters, dots, hyphens and at signs are not
        // special; a hash or an apostrophe is.
        assertFalse(StrUtils.isSpecialChar("user_01"));
        assertFalse(StrUtils.isSpecialChar("用户名01"));
        assertFalse(StrUtils.isSpecialChar("a.b-c@example.com"));
        assertTrue(StrUtils.isSpecialChar("user#01"));
        assertTrue(StrUtils.isSpecialChar("user'01"));

        assertEquals("e10adc3949ba59abbe56e057f20f883e", StrUtils.MD5("123456"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", StrUtils.MD5(""));

        // A delta of zero demands exact doubles. Halves round away from zero for both signs.
        // 1.005, whose nearest double lies just below it, still rounds up to 1.01, so the rounding
        // follows the decimal value, not the binary one.
        assertEquals(2.4, StrUtils.changeDouble(2.35), 0);
        assertEquals(-2.4, StrUtils.changeDouble(-2.35), 0);
        assertEquals(1.01, StrUtils.changeDouble2(1.005), 0);
        assertEquals(0.124, StrUtils.changeDouble3(0.1235), 0);

        Calendar c = Calendar.getInstance();
        // clear() drops the current seconds and milliseconds, so the instant is exactly the fields
        // set below, in the default time zone that the formatters also use.
        c.clear();
        c.set(2024, Calendar.MARCH, 5, 14, 7, 9);
        long t = c.getTimeInMillis();
        assertEquals("03-05 14:07", StrUtils.toTimeMin(t));
        assertEquals("14:07", StrUtils.toTimeByMin(t));
        assertEquals("14", StrUtils.toTimeByHour(t));
        assertEquals("05", StrUtils.toTimeByDay(t));
        assertEquals("2024-03-05", StrUtils.toTimeByYear(t));
        // changeWeek parses its own yyyy-MM-dd output back into a weekday label; text that does
        // not parse yields an empty string.
        assertEquals("周二", StrUtils.changeWeek(StrUtils.toTimeByYear(t)));
        assertEquals("周日", StrUtils.changeWeek("2024-03-10"));
        assertEquals("", StrUtils.changeWeek("soon"));
    }

    @Test
    public void netUtilsHandsBackStatusesAndBodies() throws Exception {
        // startServer has already cleared the stored session, so the next six calls run signed
        // out. On refusal, doGet and getPut answer an empty string, byGet returns the status name,
        // and getPost returns the bare status code.
        NetUtils net = new NetUtils(RuntimeEnvironment.getApplication());
        String base = UrlUtils.BASE_HEAD;
        assertEquals("", net.doGet(UrlUtils.DEVICE_LIST_ALL));
        assertEquals("Unauthorized", net.byGet(UrlUtils.DEVICE_LIST_ALL));
        assertEquals("NotFound", net.byGet(base + "/"));
        assertEquals(401, net.getPost(UrlUtils.CONFIG_DEVICE, "{\"value\":\"x\"}", true));
        assertEquals("", net.getPut(base + "/user/customize/nickname", "{\"value\":\"n\"}", ""));
        // Nothing listens on port 1, so the connection fails and getPost reports 0 instead of
        // throwing.
        assertEquals(0, net.getPost("http://127.0.0.1:1/x", "{}", true));

        String name = newUser("secret1");
        // A wrong password yields null. The right one returns the user document and leaves a
        // session behind, which the device-list call then uses and which logout ends again.
        assertNull(net.getDataByGet(UrlUtils.BASE_USER, "Authorization", basic(name, "secret2"), true));
        String user = net.getDataByGet(UrlUtils.BASE_USER, "Authorization", basic(name, "secret1"), true);
        assertTrue(user, user.contains(name));
        assertEquals("[]", net.doGet(UrlUtils.DEVICE_LIST_ALL));
        assertEquals("updateSuccessful", net.getPut(base + "/user/customize/nickname", "{\"value\":\"n\"}", ""));
        assertEquals("", net.getPut(base + "/user/customize/nickname", "[1]", ""));
        assertEquals("NotFound", net.byGet(base + "/nothing"));
        assertEquals(202, net.getPost(UrlUtils.BASE_VERIFY, "{\"key\":\"phone\",\"value\":\"13800000000\"}", true));
        assertEquals(200, net.getLogout(UrlUtils.LOG_OUT));
        assertEquals("", net.doGet(UrlUtils.DEVICE_LIST_ALL));
    }

    @Test
    public void sqliteUtilsKeepsSamplesOnNewAndOlderInstalls() {
        Context app = RuntimeEnvironment.getApplication();
        // The database is built by hand as an older install would leave it: only the userinfo
        // table, at version 1.
        SQLiteDatabase old = app.openOrCreateDatabase("SKY_DB", 0, null);
        old.execSQL("CREATE TABLE userinfo(_id integer primary key autoincrement,userId varchar,info varchar)");
        old.setVersion(1);
        old.close();
        // The first pass opens the helper over that old file; the second, after the delete at the
        // end of the pass, opens it over no file at all. Both the upgrade path and the create path
        // must therefore yield a working sample table, and insertSample's row id must be positive.
        for (int install = 0; install < 2; install++) {
            SQLiteUtils db = new SQLiteUtils(app);
            assertEquals("", db.select());
            assertFalse(db.selectIsExit("pm25"));
            assertTrue(db.insertSample("pm25", "35", "2024-03-05 14:07") > 0);
            assertTrue(db.selectIsExit("pm25"));
            app.deleteDatabase("SKY_DB");
        }
    }

    private static String basic(String name, String password) {
        // NO_WRAP keeps the encoded credentials on one line; the default flags end the text with a
        // newline, which would break the header.
        return "Basic " + Base64.encodeToString((name + ":" + password).getBytes(), Base64.NO_WRAP);
    }
}
