/*
 * Logs in through the login screen: a wrong password must bring the error toast and leave the
 * screen open, and then the right password must succeed.
 */
package com.fendenia.hwdust;

import static org.junit.Assert.assertFalse;

import com.fendenia.hwdust.view.LoginActivity;

import org.junit.Test;

public class LoginTest extends AppTestBase {

    @Test
    public void logsInAndRefusesAWrongPassword() throws Exception {
        String name = newUser("secret1");
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_username, name);
        type(login, R.id.et_password, "wrong12");
        click(login, R.id.bt_login);
        waitForToast("用户名、密码有误！");
        assertFalse(login.isFinishing());

        login(name, "secret1");
    }
}
