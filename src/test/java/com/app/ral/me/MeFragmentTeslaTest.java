/*
 * Tests of the Tesla entry in the Me tab. tapTesla() serves a system state with the given box
 * status and a car list, sets App.selectBoxDeviceNo to E1 before MainActivity starts, then opens
 * Me and taps Tesla. car() builds one device group: deviceNo is C plus the id, and protocol is a
 * nested JSON string carrying carId and token t plus the id. The tests cover a bound online car
 * opening its detail, an offline box, a missing auth URL, and the authorisation flow through
 * TeslaAuthActivity, the code trade and three binds.
 */
package com.app.ral.me;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.showedToast;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.ral.AppTest;
import com.app.ral.MainActivity;
import com.app.ral.R;
import com.app.ral.room.TeslaDetailActivity;
import com.app.ral.room.tesla.TeslaAuthActivity;

import org.junit.Test;

public class MeFragmentTeslaTest extends AppTest {
    static final String CARS = "/system/smartHome/deviceGroups", BIND = "/system/writeProperties/teslaProtocol", FAIL = "授权并绑定设备失败，请重试";

    static String car(int status, String id) {
        return "{\"deviceNo\":\"C" + id + "\",\"modelName\":\"Model Y\",\"status\":" + status + ",\"protocol\":\"{'carId':'" + id + "','token':'t" + id + "'}\"}";
    }

    MainActivity tapTesla(int boxStatus, String cars) {
        // In these tests status 1 lets the flow go on and status 2 gives the offline toast.
        replies.put("/system/home/systemState", ok("{\"airQuality\":{\"data\":[]},\"system\":{},\"runtime\":{\"list\":[]},\"status\":" + boxStatus + "}"));
        replies.put(CARS, ok(cars));
        App.selectBoxDeviceNo = "E1";
        MainActivity main = start(MainActivity.class, null);
        click(main.findViewById(R.id.me_tv));
        click(main.findViewById(R.id.tesla_tv));
        return main;
    }

    @Test
    public void boundOnlineCarOpensWithItsModelAndVin() {
        replies.put("/api/tapi_car/7/", "{\"response\":{\"vin\":\"V7\",\"vehicle_config\":{\"car_type\":\"modely\"}}}");
        // Car 1 has status 0 and car 7 has status 1; only car 7 is expected to open.
        MainActivity main = tapTesla(1, "[" + car(0, "1") + "," + car(1, "7") + "]");
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = nextStarted(main);
        assertEquals("C7", next.getStringExtra("deviceNo")); // the online car's own number
        TeslaDetailActivity d = start(TeslaDetailActivity.class, next);
        TextView vin = d.findViewById(R.id.vin_tv);
        // The VIN comes from the tapi_car/7 reply, which is requested with car 7's own token.
        waitUntil(() -> "V7".contentEquals(vin.getText()));
        assertEquals("Model Y", ((TextView) d.findViewById(R.id.model_tv)).getText().toString());
        assertEquals("Bearer t7", calls("/api/tapi_car/7/").get(0).getHeader("Authorization"));
    }

    @Test
    public void offlineBoxOnlyToasts() {
        tapTesla(2, "[" + car(1, "7") + "]");
        waitUntil(() -> showedToast("主机未关联或离线，请检查主机以及网络状态"));
        // With the box offline the car list is never requested.
        assertTrue(calls(CARS).isEmpty());
    }

    @Test
    public void noCarAndNoAuthUrlToastsTheReason() {
        tapTesla(1, "[]");
        // No reply is canned for the OAuth URL path, so the toast reports the 404 status.
        waitUntil(() -> showedToast("获取特斯拉授权url失败，原因是404 "));
    }

    /** Success, a refused bind and a failed call, all three reported after the one 10 s wait. */
    @Test
    public void authorisedCodeIsTradedAndBoundThenTheCarOpens() {
        replies.put("/api/tapi_auth/tesla_fleet_oauth_url/", "{\"url\":\"http://x/auth\",\"code_verifier\":\"cv\"}");
        replies.put("/api/tapi_auth/via_tesla_fleet/", "{\"auth_token\":{\"key\":\"tk\"}}");
        replies.put("/api/tapi_car/", "{\"response\":[{\"id\":\"7\",\"vin\":\"V7\"}]}");
        replies.put("/api/tapi_car/7/", "{\"response\":{\"vehicle_config\":{\"car_type\":\"modely\"}}}");
        replies.put(BIND, ok("null"));
        MainActivity main = tapTesla(1, "[" + car(0, "7") + "]");
        // The auth page is opened for a result, so its result intent can be delivered back to
        // main.
        waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
        TeslaAuthActivity auth = start(TeslaAuthActivity.class, req);
        WebView w = auth.findViewById(R.id.webview);
        WebViewClient c = shadowOf(w).getWebViewClient();
        // A callback carrying an error must not be intercepted; one carrying a code is, and its
        // encoded email is decoded.
        assertFalse(c.shouldOverrideUrlLoading(w, "http://x/cb?error=denied"));
        assertTrue(c.shouldOverrideUrlLoading(w, "http://x/cb?code=c1&email=e%40x"));
        for (int n = 1; n <= 3; n++) {
            // The same result is delivered three times, and each delivery trades the code and
            // sends one bind.
            shadowOf(main).receiveResult(req, Activity.RESULT_OK, shadowOf(auth).getResultIntent());
            int sent = n;
            waitUntil(() -> calls(BIND).size() == sent);
            // The first bind succeeds, the second is refused with a message, and the third has no
            // reply and fails.
            if (n == 1) replies.put(BIND, refused("无此车"));
            else replies.remove(BIND);
            if (n == 2) replies.put("/api/tapi_car/7/", "{\"response\":{\"vehicle_config\":{\"car_type\":\"roadster\"}}}"); // no model
        }
        String trade = calls("/api/tapi_auth/via_tesla_fleet/").get(0).getBody().readUtf8();
        // The trade sends the code, the code_verifier from the OAuth URL reply and the decoded
        // email.
        assertTrue(trade.contains("\"code\":\"c1\"") && trade.contains("\"code_verifier\":\"cv\"") && trade.contains("\"email\":\"e@x\""));
        String bind = calls(BIND).get(0).getBody().readUtf8();
        // The bind pairs the car's deviceNo with the VIN from the car list and the traded token
        // tk.
        assertTrue(bind.contains("\"deviceNo\":\"C7\"") && bind.contains("\"vin\":\"V7\"") && bind.contains("\"token\":\"tk\""));
        // The car list now shows car 7 online, so the open after the wait finds it.
        replies.put(CARS, ok("[" + car(1, "7") + "]"));
        // Settling covers most of the 10 s wait, so the three toasts are checked soon after it.
        settle(9500);
        waitUntil(() -> showedToast("授权并绑定设备成功") && showedToast(FAIL + "->无此车") && showedToast(FAIL));
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(TeslaDetailActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
