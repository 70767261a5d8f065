/*
 * Tests of LoginActivity against canned replies for the login path. typed() builds a fresh
 * activity, fills in account and password and taps login, returning the activity so tests can
 * check toasts, the button and finishing. The tests cover a successful login into MainActivity,
 * where the token becomes a Bearer header, and an empty password refused with no request. They
 * also cover a refusal followed by a retry that fails, and saved credentials that log in by
 * themselves only once auto_login is set.
 */
package com.app.ral.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.AppTest;
import com.app.ral.MainActivity;
import com.app.ral.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {
    static final String LOGIN = "/system/passport/login";

    LoginActivity typed(String account, String password) {
        // setup() takes the activity through create, start and resume, so its views are ready for
        // input.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.account_et)).setText(account);
        ((EditText) a.findViewById(R.id.password_et)).setText(password);
        click(a.findViewById(R.id.login_btn));
        return a;
    }

    @Test
    public void loginOpensMainWithItsTabsAndHome() throws Exception {
        replies.put(LOGIN, ok("{\"token\":\"t9\"}"));
        replies.put("/system/launch/appConfig", ok("{\"aboutUsUrl\":\"http://a/about\"}"));
        LoginActivity login = typed("13800000000", "123456");
        // The activity finishing marks a successful login, after which the login request has been
        // recorded.
        waitUntil(login::isFinishing);
        // takeRequest returns the earliest recorded request, which must be the login with the
        // typed password.
        assertTrue(server.takeRequest().getBody().readUtf8().contains("\"password\":\"123456\""));
        Intent next = nextStarted(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = start(MainActivity.class, next);
        assertNotNull(main.findViewById(R.id.home_tv));
        assertNotNull(main.findViewById(R.id.room_tv));
        assertNotNull(main.findViewById(R.id.me_tv));
        assertNotNull(main.findViewById(R.id.weather_tv));
        waitUntil(() -> !calls("/system/home/listEdge").isEmpty());
        // The token t9 from the login reply is sent as a Bearer header on later calls.
        assertEquals("Bearer t9", calls("/system/home/listEdge").get(0).getHeader("Authorization"));
    }

    @Test
    public void emptyPasswordIsRefusedWithoutARequest() {
        typed("13800000000", "");
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
        settle(200);
        // No request at all means the empty-password check runs before any network call.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void wrongPasswordShowsTheServersMsgAndAllowsRetry() {
        replies.put(LOGIN, refused("用户名或密码错误"));
        LoginActivity a = typed("admin", "wrong");
        waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The button is enabled again after the refusal, so the user can retry.
        assertTrue(a.findViewById(R.id.login_btn).isEnabled());
        // With no canned login reply the retry fails, showing a generic toast and keeping the
        // activity open.
        replies.remove(LOGIN);
        click(a.findViewById(R.id.login_btn));
        waitUntil(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
    }

    @Test
    public void savedCredentialsLogInByThemselvesOnlyWithAutoLogin() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        SharedPrefUtils.saveData(c, "account", "admin");
        SharedPrefUtils.saveData(c, "password", "123456");
        LoginActivity a = start(LoginActivity.class, null);
        assertEquals("admin", ((EditText) a.findViewById(R.id.account_et)).getText().toString());
        settle(200);
        // With credentials saved but no auto_login flag, the fields are filled but nothing is
        // sent.
        assertEquals(0, server.getRequestCount());
        SharedPrefUtils.saveBooleanData(c, "auto_login", true);
        replies.put(LOGIN, ok("{\"token\":\"t2\"}"));
        a = start(LoginActivity.class, null);
        waitUntil(a::isFinishing);
        // The auto-login body is exactly the saved username and password.
        assertEquals("{\"username\":\"admin\",\"password\":\"123456\"}", server.takeRequest().getBody().readUtf8());
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }
}
