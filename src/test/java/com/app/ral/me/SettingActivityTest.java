/*
 * Robolectric tests for the settings screen, built on the AppTest helpers: canned server replies
 * are put in replies by path, and the requests sent are read back with calls. One test checks that
 * the cache size shown includes nested folders and that clearing empties the folder. One follows a
 * password change from Settings through ModifyPwdActivity and back, and checks that the OK result
 * makes MainActivity finish and open login. One checks that logout asks first, and on confirmation
 * clears the selected box, auto-login and the token.
 */
package com.app.ral.me;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.*;

import com.app.devlib.app.App;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.AppTest;
import com.app.ral.MainActivity;
import com.app.ral.R;
import com.app.ral.login.LoginActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingActivityTest extends AppTest {
    /**
     * Logs in before starting, since the screen is only reached with a session; the intent carries
     * no extras.
     */
    SettingActivity settings() {
        loggedIn();
        return start(SettingActivity.class, new Intent());
    }

    /**
     * A missing auto_login key counts as true, so this returns false only once false has been
     * stored.
     */
    static boolean auto() {
        return SharedPrefUtils.obtainBooleanData(RuntimeEnvironment.getApplication(), "auto_login", true);
    }

    @Test
    public void cacheSizeIsShownAndClearingEmptiesTheFolder() throws Exception {
        // 100 bytes at the top and 1572864 bytes (1.5 × 1048576) in a subfolder: (1572864 + 100) /
        // 1048576 ≈ 1.5001, shown as "1.50MB", so the size counts nested files and rounds to two
        // decimals.
        File cache = RuntimeEnvironment.getApplication().getCacheDir(), sub = new File(cache, "img");
        sub.mkdirs();
        Files.write(new File(cache, "a").toPath(), new byte[100]);
        Files.write(new File(sub, "b").toPath(), new byte[1572864]);
        SettingActivity s = settings();
        TextView size = s.findViewById(R.id.cache_tv);
        assertEquals("1.50MB", size.getText().toString());
        click(s.findViewById(R.id.clearcache_layout));
        assertEquals("0B", size.getText().toString());
        // Clearing removes the img subfolder as well, not just the files in it.
        assertEquals(0, cache.list().length);
    }

    @Test
    public void changedPasswordEndsTheSession() throws Exception {
        SettingActivity s = settings();
        // Settings starts ModifyPwdActivity for a result, so the test captures that intent and
        // starts the activity itself.
        click(s.findViewById(R.id.modifypwd_tv));
        Intent toModify = shadowOf(s).getNextStartedActivityForResult().intent;
        ModifyPwdActivity m = start(ModifyPwdActivity.class, toModify);
        EditText old = m.findViewById(R.id.old_pwd_et), pwd = m.findViewById(R.id.new_pwd_et);
        // With only the old password filled in, commit stops at a toast and sends nothing.
        old.setText("111111");
        click(m.findViewById(R.id.commit_btn));
        assertEquals("请输入原密码和新密码", ShadowToast.getTextOfLatestToast());
        pwd.setText("abc123");
        // A refused reply shows the server's message as a toast and leaves the screen open.
        replies.put("/system/user/updatePwd", refused("原密码错误"));
        click(m.findViewById(R.id.commit_btn));
        waitUntil(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(m.isFinishing());
        replies.put("/system/user/updatePwd", ok("null"));
        click(m.findViewById(R.id.commit_btn));
        waitUntil(m::isFinishing);
        // Index 1 because the refused attempt was request 0; the body carries both passwords as
        // JSON.
        assertEquals("{\"oldPassword\":\"111111\",\"newPassword\":\"abc123\"}", calls("/system/user/updatePwd").get(1).getBody().readUtf8());
        // A successful change turns auto-login off.
        assertFalse(auto());
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        // ModifyPwdActivity's OK result is passed back by hand; Settings then finishes with OK as
        // well.
        shadowOf(s).receiveResult(toModify, Activity.RESULT_OK, null);
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // MainActivity, given Settings' OK result, sends the user to login
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.me_tv));
        click(main.findViewById(R.id.setting_tv));
        Intent toSettings = shadowOf(main).getNextStartedActivityForResult().intent;
        // An OK result from Settings makes MainActivity finish and start LoginActivity.
        shadowOf(main).receiveResult(toSettings, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void logoutAsksFirstThenClearsBoxAndAutoLogin() {
        // Box and prefs are set first so the test can see that only the confirmed logout clears
        // them.
        App.selectBoxDeviceNo = "E1001";
        SharedPrefUtils.saveBooleanData(RuntimeEnvironment.getApplication(), "auto_login", true);
        SharedPrefUtils.saveData(RuntimeEnvironment.getApplication(), "select_box", "E1001");
        SettingActivity s = settings();
        click(s.findViewById(R.id.logout_tv));
        // The left button cancels: the screen stays and auto-login is unchanged.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.left_tv));
        assertFalse(s.isFinishing());
        assertTrue(auto());
        replies.put("/system/passport/loginOut", ok("null"));
        click(s.findViewById(R.id.logout_tv));
        // The right button confirms the logout.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.right_tv));
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertNull(App.selectBoxDeviceNo);
        assertFalse(auto());
        assertNull(SharedPrefUtils.obtainData(s, "select_box", null));
        // Polls for the token to go, since it is not gone at the point of the asserts above.
        waitUntil(() -> SharedPrefUtils.obtainData(s, "token", null) == null);
        // The logout request still carries the session token as a Bearer header.
        assertEquals("Bearer t1", calls("/system/passport/loginOut").get(0).getHeader("Authorization"));
    }
}
