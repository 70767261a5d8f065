/*
 * Robolectric tests of the upgrade check that MainActivity runs at start. opened() serves a
 * version reply with the given number, starts the activity into the field main and waits for the
 * version request, so it must run before any test touches main. bar() reads posted notifications
 * from the shadow of the application's NotificationManager. The tests expect a dialog that back
 * and outside touches keep open, and no dialog for number 1. A granted permission leads to a
 * download whose progress notification, 4136, is gone when the installer starts; a missing file
 * posts 4137 instead.
 */
package com.app.ral;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class MainActivityUpgradeTest extends AppTest {
    /**
     * VERSION is the path the activity calls at start; APK is both the tail of downloadUrl and the
     * key of the canned file body.
     */
    static final String VERSION = "/system/launch/appVersion", APK = "/files/app.apk";
    static final String[] PERMS = {WRITE_EXTERNAL_STORAGE};
    MainActivity main;

    /**
     * ShadowDialog.getLatestDialog() returns null when nothing was shown, which lets
     * equalVersionOpensNothing assert null; settle(300) after the request is seen gives the reply
     * time to be parsed and the dialog shown.
     */
    Dialog opened(int number) {
        replies.put(VERSION, ok("{\"number\":" + number + ",\"msg\":\"新版说明\",\"downloadUrl\":\"http://x" + APK + "\"}"));
        main = start(MainActivity.class, null);
        waitUntil(() -> !calls(VERSION).isEmpty());
        settle(300);
        return ShadowDialog.getLatestDialog();
    }

    static ShadowNotificationManager bar() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    @Test
    public void higherVersionOpensADialogThatBackAndOutsideTouchKeep() {
        Dialog d = opened(2);
        assertEquals("新版说明", ((TextView) d.findViewById(R.id.content_tv)).getText().toString());
        d.onBackPressed();
        // Outside touch is tried after back so both ways of dismissing are exercised before
        // isShowing is checked.
        d.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(d.isShowing());
    }

    @Test
    public void equalVersionOpensNothing() {
        assertNull(opened(1));
    }

    @Test
    public void grantedUpgradeDownloadsWithProgressThenOpensTheInstaller() throws Exception {
        replies.put(APK, "APK");
        click(opened(2).findViewById(R.id.right_tv));
        // Permission is asked only after the right button is tapped, and the handler must see the
        // same request code, 87001.
        assertEquals(87001, shadowOf(main).getLastRequestedPermission().requestCode);
        nextStarted(main); // the system's permission prompt
        // Grant result 0 is PERMISSION_GRANTED; delivering it directly is what starts the
        // download.
        main.onRequestPermissionsResult(87001, PERMS, new int[] {0});
        // The notification is kept as n before the download ends, so its RemoteViews can still be
        // checked after it is cancelled.
        Notification n = bar().getNotification(4136);
        assertEquals(R.layout.updateversion, n.contentView.getLayoutId());
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent it = nextStarted(main);
        // The downloaded file lives in getExternalFilesDir(null) and is handed to the installer as
        // a content URI through the fileProvider authority.
        assertEquals("content://com.app.ral.fileProvider/external_files/app.apk", it.getDataString());
        assertEquals("application/vnd.android.package-archive", it.getType());
        assertEquals("APK", Files.readString(new File(main.getExternalFilesDir(null), "app.apk").toPath()));
        // Applying the kept RemoteViews shows the last progress text that was set, which must be
        // 100%.
        assertEquals("100%", ((TextView) n.contentView.apply(main, null).findViewById(R.id.progress_tv)).getText().toString());
        assertNull(bar().getNotification(4136));
    }

    @Test
    public void deniedPermissionToastsAndAnEmptyAnswerDoesNothing() {
        Dialog d = opened(2);
        // -1 is PERMISSION_DENIED, which must give the settings toast.
        main.onRequestPermissionsResult(87001, PERMS, new int[] {-1});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("需要前往手机设置 授权App存储相关权限"));
        // An empty results array must be ignored: no second toast, no download, and the dialog
        // stays open.
        main.onRequestPermissionsResult(87001, new String[0], new int[0]);
        settle(300);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(d.isShowing() && calls(APK).isEmpty());
    }

    @Test
    public void grantedPermissionStartsAtOnceAndAMissingFileNotifiesFailure() {
        // Granting ahead makes the tap start the download without asking, so
        // getLastRequestedPermission stays null.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        click(opened(2).findViewById(R.id.right_tv));
        assertNull(shadowOf(main).getLastRequestedPermission());
        // No canned body for APK is set here, so the download fails and only notification 4137
        // appears.
        waitUntil(() -> bar().getNotification(4137) != null);
        assertEquals("下载失败", bar().getNotification(4137).extras.getString(Notification.EXTRA_TITLE));
        assertNull(bar().getNotification(4136));
    }
}
