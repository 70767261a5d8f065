/*
 * Base for Robolectric tests: each test gets its own MockWebServer whose dispatcher serves the
 * body put in replies for the request path, or a 404, and records every request; the server's base
 * URL goes into the ral.server system property. waitUntil and settle pump the main looper while
 * answers arrive on other threads, and stopServer unregisters leftover screens from EventBus.
 */
package com.app.ral;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;

import java.lang.reflect.Field;
import java.util.ArrayList;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs the app against a MockWebServer that answers each path with the body the test put in replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final MockWebServer server = new MockWebServer();
    /**
     * Concurrent collections because the dispatcher runs on the server's thread while tests read
     * and write them.
     */
    protected final Map<String, String> replies = new ConcurrentHashMap<>();
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // encodedPath has no query, so one entry answers a path whatever its parameters.
                String body = replies.get(request.getRequestUrl().encodedPath());
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
        // server.url("/") gives the base URL with a trailing slash.
        System.setProperty("ral.server", server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
        System.clearProperty("ral.server");
        // screens of this test leave EventBus, so a later test's messages reach only its own screens
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        for (Object s : new ArrayList<>(((Map<?, ?>) subscribers.get(EventBus.getDefault())).keySet()))
            if (!(s instanceof MqttBiz)) EventBus.getDefault().unregister(s);
    }

    protected static String ok(String data) {
        // Success envelope: code 0, empty msg and data inserted as raw JSON.
        return "{\"code\":0,\"msg\":\"\",\"data\":" + data + "}";
    }

    protected static String refused(String msg) {
        // Failure envelope: code 1, the given msg and no data.
        return "{\"code\":1,\"msg\":\"" + msg + "\"}";
    }

    /** Runs the main looper until the condition holds (replies come back from OkHttp's threads). */
    protected static void waitUntil(BooleanSupplier condition) {
        // The condition gets about five seconds; if it still fails then, assertTrue fails the
        // test.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs tasks posted to the main looper, where replies are delivered, then sleeps 20 ms
            // to give the other threads time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static void settle(long millis) {
        // Pumps the looper for a fixed time with no condition, for checking that nothing happens.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The requests made to a path, bodies included. */
    protected List<RecordedRequest> calls(String path) {
        // Matches the path without the query.
        List<RecordedRequest> found = new CopyOnWriteArrayList<>();
        for (RecordedRequest r : requests) if (r.getRequestUrl().encodedPath().equals(path)) found.add(r);
        return found;
    }

    protected static void loggedIn() {
        SharedPrefUtils.saveData(RuntimeEnvironment.getApplication(), "token", "t1");
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs create, start and resume.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    protected static void click(View v) {
        // performClick is true only when a listener ran; the idle then runs what the click posted.
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
