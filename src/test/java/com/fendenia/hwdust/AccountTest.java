/*
 * Walks one user's account through the app's screens from end to end: launching, registering,
 * resetting a forgotten password, verifying the phone, renaming, changing the password, changing
 * the avatar and logging out. Each step clicks or types into a real screen, follows the activity
 * it started with next, and waits for the toast or state that a server reply produces. Accounts
 * are made directly through the server's register call. The codes the server sends are read back
 * with lastCode, so the tests can type them.
 */
package com.fendenia.hwdust;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.SPUtil;
import com.fendenia.hwdust.utils.StrUtils;
import com.fendenia.hwdust.utils.UrlUtils;
import com.fendenia.hwdust.view.FaceImageActivity;
import com.fendenia.hwdust.view.ForgotPWDActivity;
import com.fendenia.hwdust.view.LoginActivity;
import com.fendenia.hwdust.view.MainActivity;
import com.fendenia.hwdust.view.RegisterActivity;
import com.fendenia.hwdust.view.UserInfoCheckActivity;
import com.fendenia.hwdust.view.UserInfoValidActivity;
import com.fendenia.hwdust.view.UserNameActivity;
import com.fendenia.hwdust.view.UserPassWordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

public class AccountTest extends AppTestBase {
    /**
     * Counter that keeps the phone numbers of one run apart, even when two of them share the same
     * clock digits.
     */
    private static final AtomicInteger phones = new AtomicInteger();

    @Test
    public void startsAtTheLoginScreen() {
        // The launcher entry is read from the manifest, so this also checks that the login screen
        // is the one the app opens with.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        for (int id : new int[]{R.id.et_username, R.id.et_password, R.id.bt_login, R.id.tv_register, R.id.tv_forget_pwd}) {
            assertTrue(login.findViewById(id).isShown());
        }
    }

    @Test
    public void registersAndFillsInTheLoginName() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tv_register);
        RegisterActivity register = next(login, RegisterActivity.class);
        // The prefix alone has six characters, so the name always passes the minimum length.
        String name = "newbie" + System.nanoTime() % 1000000;
        type(register, R.id.et_username, name);
        type(register, R.id.et_password, "pass123");
        type(register, R.id.et_password2, "pass123");
        click(register, R.id.bt_register);
        waitForToast("注册成功");
        assertTrue(register.isFinishing());
        // A successful registration closes the register screen and hands the new name back to the
        // login screen.
        assertEquals(name, text(login, R.id.et_username));
        type(login, R.id.et_password, "pass123");
        click(login, R.id.bt_login);
        waitUntil("login", login::isFinishing);
        next(login, MainActivity.class);
    }

    @Test
    public void resetsAForgottenPasswordWithTheCode() throws Exception {
        String phone = newPhoneUser("oldpass1");
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tv_forget_pwd);
        ForgotPWDActivity forgot = next(login, ForgotPWDActivity.class);
        type(forgot, R.id.et_forgot_name, phone);
        click(forgot, R.id.bt_forgot_getcode);
        waitForToast("验证码发送成功，请查收");
        // The stub server records the last code it sent to each number, so the test can type it.
        type(forgot, R.id.et_forgot_code, server.lastCode(phone));
        type(forgot, R.id.et_forgot_pwd, "newpass1");
        click(forgot, R.id.bt_forgot_confirm);
        waitForToast("修改成功");
        assertTrue(forgot.isFinishing());
        // Logging in through the screen with the new password proves that the reset reached the
        // server.
        login(phone, "newpass1");
    }

    @Test
    public void userCentreVerifiesRenamesChangesPasswordAndLogsOut() throws Exception {
        String phone = newPhoneUser("first12");
        MainActivity main = userTab(login(phone, "first12"));
        assertEquals("未验证", text(main, R.id.tv_userinfo_phone_verified));
        click(main, R.id.ll_userinfo_phone);
        UserInfoValidActivity valid = next(main, UserInfoValidActivity.class);
        assertEquals(phone, text(valid, R.id.et_type));
        click(valid, R.id.bt_vaild_get);
        waitForToast("验证码发送成功，请查收");
        type(valid, R.id.et_code, server.lastCode(phone));
        // No button is pressed here: entering the code is enough to start the check.
        waitForToast("验证成功");
        assertTrue(valid.isFinishing());

        // A fresh login builds a new main screen, which loads the user's data again and so shows
        // the new verified state.
        main = userTab(login(phone, "first12"));
        assertEquals("已验证", text(main, R.id.tv_userinfo_phone_verified));
        click(main, R.id.ll_userinfo_nickname);
        UserNameActivity nickname = next(main, UserNameActivity.class);
        type(nickname, R.id.et_username, "小明");
        click(nickname, R.id.bt_username_update);
        waitForToast("修改成功！");
        assertTrue(nickname.isFinishing());

        click(main, R.id.ll_userinfo_password);
        UserInfoCheckActivity check = next(main, UserInfoCheckActivity.class);
        // The password screen opens only after the phone is checked with a code. The check screen
        // closes itself when it starts the password screen.
        click(check, R.id.bt_userinfo_check_phone);
        waitForToast("验证码发送成功，请查收");
        type(check, R.id.et_userinfo_check, server.lastCode(phone));
        waitUntil("password screen", check::isFinishing);
        UserPassWordActivity password = next(check, UserPassWordActivity.class);
        type(password, R.id.et_pwd1, "second2");
        type(password, R.id.et_pwd2, "second2");
        click(password, R.id.bt_username_update);
        waitForToast("修改成功！");
        assertTrue(password.isFinishing());

        click(main, R.id.tv_logout);
        waitForToast("退出成功");
        assertTrue(main.isFinishing());
        next(main, LoginActivity.class);
        // The stored session is now refused by the server, so the device-list call answers an
        // empty string.
        assertEquals("", new NetUtils(main).doGet(UrlUtils.DEVICE_LIST_ALL));
        main = userTab(login(phone, "second2"));
        // The nickname and the verified flag come back after a new login, so the server kept both,
        // not only the screen.
        assertEquals("小明", text(main, R.id.tv_userinfo_nickname));
        assertEquals("已验证", text(main, R.id.tv_userinfo_phone_verified));
    }

    @Test
    public void changesTheAvatar() throws Exception {
        String name = newUser("face123");
        login(name, "face123");
        // login() has already stored the session. This screen is built separately so that its
        // controller can pause and resume it later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = userTab(controller.get());
        click(main, R.id.iv_userinfo_facepic);
        FaceImageActivity face = next(main, FaceImageActivity.class);
        // A new account has no avatar, so the face screen opens without an image extra.
        assertNull(face.getIntent().getStringExtra("image"));
        click(face, R.id.bt_face_choose);
        Intent pick = shadowOf(face).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A small image file is written to disk so the picker's result can point at it with a file
        // URI, as a gallery app would.
        byte[] png = java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        File file = File.createTempFile("face", ".png");
        Files.write(file.toPath(), png);
        shadowOf(face).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitForToast("头像修改成功");

        // Pausing and resuming reloads the user's data, so the avatar link now reflects the
        // upload.
        controller.pause().resume();
        click(main, R.id.iv_userinfo_facepic);
        String url = shadowOf(main).getNextStartedActivity().getStringExtra("image");
        assertTrue("avatar " + url, url != null && url.startsWith("http://api.airvendor.example/resource/"));
        // The resource is fetched with the app's own stored cookie and must hold exactly the
        // uploaded bytes.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Cookie", SPUtil.getInstance(main).getCookie());
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }

    @Test
    public void userCentreCopesWithNoStoredUserAndALateLogout() throws Exception {
        // startServer cleared the stored session, so this main screen has no user. Opening the
        // avatar still works and passes no image.
        MainActivity bare = userTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        click(bare, R.id.iv_userinfo_facepic);
        assertNull(next(bare, FaceImageActivity.class).getIntent().getStringExtra("image"));

        String name = newUser("leave12");
        login(name, "leave12");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = userTab(controller.get());
        click(main, R.id.tv_logout);
        // The screen is destroyed before the logout reply is handled. The reply still shows its
        // toast and starts the login screen.
        controller.pause().stop().destroy();
        waitForToast("退出成功");
        next(main, LoginActivity.class);
    }

    @Test
    public void verifiesOnlyTheAddressTheCodeWentToAndTheServerAccepts() throws Exception {
        String phone = newPhoneUser("valid12");
        // Built like newPhoneUser's numbers but with another prefix, so it never equals the
        // account's phone.
        String other = String.format("138%04d%04d", System.nanoTime() % 10000, phones.incrementAndGet());
        MainActivity main = userTab(login(phone, "valid12"));
        click(main, R.id.ll_userinfo_phone);
        UserInfoValidActivity valid = next(main, UserInfoValidActivity.class);
        click(valid, R.id.bt_vaild_get);
        waitForToast("验证码发送成功，请查收");
        String first = server.lastCode(phone);
        type(valid, R.id.et_type, other);
        // Moves the main looper's clock forward 61 seconds, after which the get-code button sends
        // again, as the success toast below shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // waitForToast reads only the latest toast. Without this reset, the earlier success toast
        // would satisfy the next wait at once.
        ShadowToast.reset();
        click(valid, R.id.bt_vaild_get);
        waitForToast("验证码发送成功，请查收");
        // The first code went to the account's phone, but the field now holds the other number.
        type(valid, R.id.et_code, first);
        waitForToast("验证码有误，请重新输入");
        ShadowToast.reset();
        // The other number's own code passes the check, but the server verifies only the account's phone.
        type(valid, R.id.et_code, server.lastCode(other));
        waitForToast("验证码有误，请重新输入");
        assertFalse(valid.isFinishing());
    }

    private static MainActivity userTab(MainActivity main) {
        click(main, R.id.layout_user);
        // The logout view exists only once the user tab's layout is in place, so it is checked for
        // null before isShown.
        waitUntil("user centre", () -> main.findViewById(R.id.tv_logout) != null && main.findViewById(R.id.tv_logout).isShown());
        return main;
    }

    /** A fresh account registered with a phone number through the server's register call. */
    private static String newPhoneUser(String password) throws Exception {
        // Three fixed digits and two four-digit fields make eleven digits while the counter stays
        // below 10000, the length StrUtils.isMobileNO accepts.
        String phone = String.format("139%04d%04d", System.nanoTime() % 10000, phones.incrementAndGet());
        // The server stores the MD5 digest. The tests later log in through the screen with the
        // plain text, so the two must match once the app hashes its input.
        api("POST", "/user/register", null, "{\"phone\":\"" + phone + "\",\"password\":\"" + StrUtils.MD5(password) + "\"}", 201);
        return phone;
    }
}
