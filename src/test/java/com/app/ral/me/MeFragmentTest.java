/*
 * Tests of the Me tab and the pages it opens. meTab() serves a profile with the given avatar,
 * marks the user logged in and builds MainActivity, keeping its controller in c. It then switches
 * to Me and waits for the nickname, so every test starts with the profile loaded. The tests cover
 * avatar loading and the blurred background size, nickname editing with its checks and refresh, a
 * destroyed tab ignoring the update broadcast, feedback, and web pages from AppData.appConf.
 */
package com.app.ral.me;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.common.WebContentActivity;
import com.app.ral.AppTest;
import com.app.ral.MainActivity;
import com.app.ral.R;
import com.app.ral.utils.AppData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MeFragmentTest extends AppTest {
    static final String PROFILE = "/system/user/profile";

    /**
     * The controller is kept so a test can drive an earlier activity's lifecycle, as
     * aMeTabGoneWithItsActivityIgnoresTheUpdateBroadcast does.
     */
    ActivityController<MainActivity> c;

    MainActivity meTab(String avatar) {
        replies.put(PROFILE, ok("{\"avatar\":\"" + avatar + "\",\"userNickname\":\"小王\",\"userName\":\"13800000000\",\"uuid\":\"U7\"}"));
        loggedIn();
        MainActivity a = (c = Robolectric.buildActivity(MainActivity.class).setup()).get();
        click(a.findViewById(R.id.me_tv));
        waitUntil(() -> "小王".contentEquals(((TextView) a.findViewById(R.id.username_tv)).getText()));
        return a;
    }

    static int width(ImageView v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void profileShowsNamePhoneDefaultAvatarAndBlurredBackground() {
        // An ftp URL is not fetched, so the default avatar is expected.
        MainActivity a = meTab("ftp://x/a.png");
        assertEquals("13800000000", ((TextView) a.findViewById(R.id.phone_tv)).getText().toString());
        ImageView avatar = a.findViewById(R.id.avatar_imgview), bg = a.findViewById(R.id.bg_avatar_imgview);
        waitUntil(() -> bg.getDrawable() != null && avatar.getDrawable() instanceof BitmapDrawable);
        // The background bitmap is the avatar width divided by 8, at least 1: a 96-pixel avatar
        // gives 12, a 5-pixel one gives 1.
        assertEquals(Math.max(1, width(avatar) / 8), width(bg));
    }

    @Test
    public void httpAvatarIsFetchedFromItsUrl() {
        meTab(server.url("/a.png").toString());
        // The avatar URL points at the test server, so the fetch shows as a recorded call to
        // /a.png.
        waitUntil(() -> !calls("/a.png").isEmpty());
    }

    @Test
    public void editedNicknameIsSavedAndShownAtOnce() throws Exception {
        MainActivity main = meTab("");
        click(main.findViewById(R.id.editinfo_btn));
        EditInfoActivity edit = start(EditInfoActivity.class, nextStarted(main));
        EditText et = edit.findViewById(R.id.nickname_et);
        waitUntil(() -> "小王".contentEquals(et.getText()));
        // A nickname of only a space is refused before any request.
        et.setText(" ");
        click(edit.findViewById(R.id.save_btn));
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        replies.put("/system/user/edit", refused("昵称过长"));
        et.setText("小李");
        click(edit.findViewById(R.id.save_btn));
        waitUntil(() -> "昵称过长".equals(ShadowToast.getTextOfLatestToast()));
        replies.put("/system/user/edit", ok("null"));
        // The profile reply is swapped before saving, so the refresh after a successful edit reads
        // the new name.
        replies.put(PROFILE, ok("{\"userNickname\":\"小李\"}"));
        click(edit.findViewById(R.id.save_btn));
        waitUntil(edit::isFinishing);
        // get(1) is the second edit request; the first was refused.
        assertTrue(calls("/system/user/edit").get(1).getBody().readUtf8().contains("\"userNickname\":\"小李\""));
        waitUntil(() -> "小李".contentEquals(((TextView) main.findViewById(R.id.username_tv)).getText()));
    }

    @Test
    public void aMeTabGoneWithItsActivityIgnoresTheUpdateBroadcast() {
        meTab("");
        ActivityController<MainActivity> gone = c;
        MainActivity main = meTab("");
        // The first activity is destroyed only after the second is built; the broadcast must
        // update the live tab, and settling lets any handler on the gone tab run.
        gone.pause().stop().destroy();
        replies.put(PROFILE, ok("{\"userNickname\":\"小李\"}"));
        // The broadcast action is the package name followed by .update_userinfo.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(main.getPackageName() + ".update_userinfo"));
        waitUntil(() -> "小李".contentEquals(((TextView) main.findViewById(R.id.username_tv)).getText()));
        settle(200);
    }

    @Test
    public void feedbackIsSentForTheUsersUuid() throws Exception {
        MainActivity main = meTab("");
        click(main.findViewById(R.id.feedback_tv));
        FeedBackActivity f = start(FeedBackActivity.class, nextStarted(main));
        click(f.findViewById(R.id.commit_btn));
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.content_et)).setText("太吵");
        click(f.findViewById(R.id.commit_btn));
        // No feedback reply is canned yet, so the first submit fails with a toast.
        waitUntil(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
        replies.put("/system/app/feedback", ok("null"));
        click(f.findViewById(R.id.commit_btn));
        waitUntil(f::isFinishing);
        // The uuid U7 comes from the profile loaded by meTab.
        assertEquals("{\"uuid\":\"U7\",\"content\":\"太吵\"}", calls("/system/app/feedback").get(1).getBody().readUtf8());
    }

    @Test
    public void pagesOpenTheAppConfigsUrls() {
        // appConf is set before meTab so the Me tab and the settings page read these URLs.
        AppData.appConf = new AppData.AppConf();
        AppData.appConf.aboutUsUrl = "https://x/about";
        AppData.appConf.helpUrl = "https://x/help";
        AppData.appConf.appIntroUrl = "https://x/intro";
        MainActivity main = meTab("");
        assertEquals(server.url("/about").toString(), page(main, R.id.aboutus_tv));
        click(main.findViewById(R.id.setting_tv));
        SettingActivity s = start(SettingActivity.class, nextStarted(main));
        assertEquals(server.url("/help").toString(), page(s, R.id.help_tv));
        assertEquals(server.url("/intro").toString(), page(s, R.id.functiondesc_tv));
    }

    static String page(Activity from, int id) {
        click(from.findViewById(id));
        WebContentActivity w = start(WebContentActivity.class, nextStarted(from));
        // The WebView is expected to be the first child of WebContentActivity's content root.
        return shadowOf((WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
    }
}
