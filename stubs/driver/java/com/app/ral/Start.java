/*
 * Runs as a single JUnit test that drives the app's screens from text commands. Each started
 * activity gets an Entry on stack, holding its Robolectric controller, the intent and request code
 * that started it, and its caller; run loops until input ends or the stack empties. After every
 * command, follow runs the main looper until idle, pushes newly started activities, pops finishing
 * ones and passes their results back, then prints new toasts and changed notifications. Commands
 * act on the top window that root picks from WindowManagerGlobal's views. While a permission
 * prompt is open, back and tap allow or tap deny answer the prompt instead of acting on a view.
 */
package com.app.ral;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.*;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.*;
import java.io.*;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Stands in for the phone's screen and finger: boots the launcher activity under Robolectric, then reads one
 * command a line on standard input until EOF (show, tap ID [N], type ID TEXT, seek ID N, touch ID X [Y],
 * scroll ID DY, home S, back, go URL, wait S, shot FILE) and follows the activities the app starts and finishes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static class Entry { ActivityController<? extends Activity> c; Intent req; int code; Activity caller; boolean stopped; }

    final List<Entry> stack = new ArrayList<>();
    final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    Activity last;
    Toast toast;
    String[] perms; // the system's permission prompt, open until tap allow, tap deny or back
    Intent permAsk;
    Map<Integer, String> notes = new HashMap<>(); // the status bar's notifications last printed

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1); // Robolectric's main thread would keep exec:java alive
    }

    @Test
    public void run() throws Exception {
        start(new Intent(RuntimeEnvironment.getApplication(), Class.forName("com.app.ral.login.LoginActivity")), -1);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = ""; line != null && !stack.isEmpty(); line = in.readLine()) {
            if (!(line = line.trim()).isEmpty()) {
                out.println("> " + line);
                try {
                    exec(line.split("\\s+", 3));
                } catch (NoSuchElementException e) {
                    out.println("error: " + e.getMessage());
                } catch (Throwable e) {
                    error(e instanceof InvocationTargetException ? e.getCause() : e);
                }
            }
            try {
                follow();
            } catch (Throwable e) {
                error(e);
            }
        }
        if (stack.isEmpty()) out.println("no activity left");
    }

    void error(Throwable e) {
        out.println("error: " + e);
        e.printStackTrace();
    }

    void exec(String[] a) throws Exception {
        if (perms != null && (a[0].equals("back") || a[0].equals("tap") && a.length > 1 && a[1].matches("allow|deny"))) {
            String[] p = a[0].equals("back") ? new String[0] : perms;
            boolean allow = a.length > 1 && a[1].equals("allow");
            int[] r = new int[p.length];
            Arrays.fill(r, allow ? 0 : -1); // PERMISSION_GRANTED / PERMISSION_DENIED
            if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p);
            perms = null;
            out.println("permission: " + (p.length == 0 ? "cancelled" : allow ? "allowed" : "denied"));
            shadowOf(last).receiveResult(permAsk, -1, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", p)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", r)); // as the system's prompt answers
            return;
        }
        View root = root(), v = a.length > 1 && a[0].matches("tap|type|seek|touch|scroll") ? find(root, a[1], a.length > 2 && a[0].equals("tap") ? Integer.parseInt(a[2]) : 1) : null;
        switch (a[0]) {
            case "show":
                out.println("activity: " + name(top()) + ", window: " + kind(root));
                print(root, "");
                return;
            // performClick runs the click listener directly with no touch events, so touch
            // listeners and pressed states never see the tap, unlike a finger's.
            case "tap": v.performClick(); break;
            // The whole text is set in one call, so a TextWatcher sees a single change rather than
            // one per key as with a keyboard.
            case "type": ((TextView) v).setText(a.length > 2 ? a[2] : ""); break;
            case "seek": {
                Method start = AbsSeekBar.class.getDeclaredMethod("onStartTrackingTouch"), stop = AbsSeekBar.class.getDeclaredMethod("onStopTrackingTouch");
                Method set = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
                for (Method m : new Method[] {start, set, stop}) m.setAccessible(true);
                start.invoke(v); // SeekBar's override calls its listener, as a finger's drag does
                set.invoke(v, Integer.parseInt(a[2]), true, false); // onProgressChanged(bar, n, fromUser = true)
                stop.invoke(v);
                break;
            }
            case "touch": {
                long t = SystemClock.uptimeMillis();
                String[] xy = a[2].split("\\s+"); // Y defaults to the middle (a vertical picker's rows need it)
                for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, Float.parseFloat(xy[0]), xy.length > 1 ? Float.parseFloat(xy[1]) : v.getHeight() / 2f, 0);
                    v.dispatchTouchEvent(e); // getRawX() == getX() == X: no window offset here
                    e.recycle();
                }
                break;
            }
            case "back": {
                Object o = root == top().getWindow().getDecorView() ? null : owner(root);
                if (o instanceof PopupWindow) ((PopupWindow) o).dismiss();
                else if (o instanceof Dialog) ((Dialog) o).onBackPressed();
                else top().onBackPressed();
                out.println("back: " + (o == null ? name(top()) : name(o)));
                return;
            }
            case "scroll": {
                View s = v;
                for (; !s.canScrollVertically(1) && !s.canScrollVertically(-1); s = (View) s.getParent())
                    if (!(s.getParent() instanceof View)) throw new NoSuchElementException("nothing scrolls #" + a[1]);
                if (s instanceof AbsListView) ((AbsListView) s).scrollListBy(Integer.parseInt(a[2]));
                else s.scrollBy(0, Integer.parseInt(a[2])); // as a finger's drag up by DY
                out.println("scroll: " + desc(s) + " at " + s.getScrollY());
                return;
            }
            case "home": {
                Entry e = stack.get(stack.size() - 1);
                e.c.pause().stop();
                out.println("home: " + name(top()) + " stopped");
                exec(new String[] {"wait", a[1]});
                e.c.restart().resume().topActivityResumed(true);
                out.println("home: back to " + name(top()));
                return;
            }
            case "go": {
                List<View> l = new ArrayList<>();
                collect(root, null, l);
                if (l.isEmpty()) throw new NoSuchElementException("no WebView");
                WebView w = (WebView) l.get(0);
                WebViewClient c = shadowOf(w).getWebViewClient();
                boolean handled = c != null && c.shouldOverrideUrlLoading(w, a[1]);
                out.println("shouldOverrideUrlLoading: " + handled);
                if (!handled) {
                    if (c != null) c.onPageStarted(w, a[1], null);
                    w.loadUrl(a[1]);
                }
                return;
            }
            case "wait":
                // Each 50 ms sleep is matched by a 50 ms step of the main looper, so wait 1.5 runs
                // about 30 steps.
                for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(a[1]) * 1000); System.currentTimeMillis() < end; Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); // the clock moves too: animations end
                return;
            case "shot": {
                Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(b));
                try (FileOutputStream os = new FileOutputStream(a[1])) { b.compress(Bitmap.CompressFormat.PNG, 100, os); }
                out.println("saved " + a[1] + " " + b.getWidth() + "x" + b.getHeight());
                return;
            }
            default: throw new NoSuchElementException("unknown command " + a[0]);
        }
        out.println(a[0] + ": " + desc(v));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Activity top() {
        return stack.get(stack.size() - 1).c.get();
    }

    /** The top window: the last attached, visible root view (activity, dialog or popup). */
    @SuppressWarnings("unchecked")
    View root() throws Exception {
        Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
        f.setAccessible(true);
        List<View> vs = (List<View>) f.get(WindowManagerGlobal.getInstance());
        for (int i = vs.size() - 1; i >= 0; i--)
            if (vs.get(i).isAttachedToWindow() && vs.get(i).getVisibility() == View.VISIBLE) return vs.get(i);
        return top().getWindow().getDecorView();
    }

    /** The PopupWindow of a popup's root view, or the Window.Callback (a Dialog) of a decor view. */
    static Object owner(View root) throws Exception {
        for (Class<?> c = root.getClass(); c != View.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals("this$0") || f.getName().equals("mWindow")) {
                    f.setAccessible(true);
                    Object o = f.get(root);
                    return o instanceof Window ? ((Window) o).getCallback() : o;
                }
        return null;
    }

    String kind(View root) throws Exception {
        Object o = root == top().getWindow().getDecorView() ? null : owner(root);
        return o instanceof PopupWindow ? "popup" : o instanceof Dialog ? "dialog " + name(o) : o == null ? "activity" : name(root);
    }

    static String name(Object o) {
        String s = o.getClass().getSimpleName();
        return s.isEmpty() ? o.getClass().getName() : s;
    }

    static String idName(View v) {
        int p = v.getId() >>> 24; // package byte: 0 for generated ids, 0xff for NO_ID
        try {
            return p == 0 || p == 0xff ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    static String desc(View v) {
        StringBuilder s = new StringBuilder(name(v));
        if (idName(v) != null) s.append(" #").append(idName(v));
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            s.append(" \"").append(String.valueOf(t.getText()).replace("\n", "\\n")).append('"');
            if (t.length() == 0 && t.getHint() != null) s.append(" hint=\"").append(t.getHint()).append('"');
        }
        if (v instanceof Checkable) s.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
        if (v instanceof ProgressBar) s.append(" progress=").append(((ProgressBar) v).getProgress()).append('/').append(((ProgressBar) v).getMax());
        if (v instanceof WebView) s.append(" url=").append(((WebView) v).getUrl());
        if (!v.isEnabled()) s.append(" disabled");
        if (!v.isShown()) s.append(" invisible");
        return s.toString();
    }

    void print(View v, String ind) {
        if (v.getVisibility() == View.GONE) return;
        out.println(ind + desc(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    /** Visible views with that id entry name, depth-first (WebViews when id is null). */
    static void collect(View v, String id, List<View> l) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (id == null ? v instanceof WebView : id.equals(idName(v))) l.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, l);
    }

    static View find(View root, String id, int n) {
        List<View> l = new ArrayList<>();
        collect(root, id, l);
        if (n < 1 || l.size() < n) throw new NoSuchElementException("no visible view #" + id + (n > 1 ? " number " + n : ""));
        return l.get(n - 1);
    }

    void follow() throws Exception {
        idle();
        for (boolean more = true; more; idle()) {
            more = false;
            ShadowActivity.IntentForResult r = shadowOf(last).getNextStartedActivityForResult();
            if (r != null) more = start(r.intent, r.requestCode);
            for (int i = stack.size() - 1; i >= 0; i--)
                if (stack.get(i).c.get().isFinishing()) {
                    more = pop(i);
                    break; // what the popped screen's result started comes first, as on a phone
                }
        }
        Toast t = ShadowToast.getLatestToast();
        if (t != null && t != toast) out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toast = t;
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification n : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications()) {
            now.put(n.getId(), n.getId() + " \"" + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + "\"");
            if (!now.get(n.getId()).equals(notes.get(n.getId()))) out.println("notification: " + now.get(n.getId()));
        }
        notes = now;
    }

    boolean start(Intent it, int code) {
        Class<?> cls = null;
        try {
            cls = Class.forName(it.getComponent().getClassName());
        } catch (Exception e) {
            // no component, or not one of the app's classes
        }
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(it.getAction())) {
            perms = it.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            permAsk = it;
            out.println("permission prompt " + code + ": " + String.join(" ", perms) + " (tap allow, tap deny or back)");
            return true;
        }
        if (cls == null || !Activity.class.isAssignableFrom(cls)) {
            out.println("started outside the app: " + it.getAction() + " " + it.getData());
            return true;
        }
        Entry e = new Entry(), below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        boolean running = below != null && !below.stopped;
        if (running) below.c.pause();
        e.req = it;
        e.code = code;
        e.caller = below == null ? null : below.c.get();
        e.c = Robolectric.buildActivity(cls.asSubclass(Activity.class), it).setup();
        if (running) below.c.stop();
        if (below != null) below.stopped = true;
        stack.add(e);
        out.println("activity started: " + name(last = e.c.get()) + (code >= 0 ? " for result " + code : ""));
        return true;
    }

    boolean pop(int i) {
        Entry e = stack.remove(i), b = i == stack.size() && i > 0 ? stack.get(i - 1) : null;
        Activity a = e.c.get();
        if (!e.stopped) e.c.pause();
        boolean wake = b != null && b.stopped && !b.c.get().isFinishing();
        if (wake) b.c.restart();
        if (e.code >= 0 && e.caller != null && !e.caller.isDestroyed())
            shadowOf(e.caller).receiveResult(e.req, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        if (wake) {
            b.c.resume().topActivityResumed(true);
            b.stopped = false;
        }
        if (!e.stopped) e.c.stop(); // as on a phone: after the one below is back, so the app never seems to leave the screen
        e.c.destroy();
        out.println("activity finished: " + name(a));
        if (wake) out.println("activity on top: " + name(b.c.get()));
        return true;
    }
}
