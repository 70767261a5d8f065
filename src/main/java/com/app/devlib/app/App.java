/*
 * Application that stores the device's ANDROID_ID and screen width in static fields at startup. It
 * also keeps a count of started activities in started. When that count goes from 0 to 1 it posts a
 * FOREGROUND StringEvent on the default EventBus, and when it returns to 0 it posts BACKGROUND.
 * Utils.isAppForeground reads the same counter.
 */
package com.app.devlib.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.provider.Settings;

import com.app.devlib.event.StringEvent;

import org.greenrobot.eventbus.EventBus;

public class App extends Application {
  public static String selectBoxDeviceNo;
  public static String androidId;
  public static int width;
  /** 已启动(可见)的 Activity 数 */
  public static volatile int started;

  @Override
  public void onCreate() {
    super.onCreate();
    androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    width = getResources().getDisplayMetrics().widthPixels;
    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
      @Override public void onActivityStarted(Activity a) {
        // The post-increment compares the old count, so only the first started activity fires
        // FOREGROUND. Moving between two activities starts the new one before the old one stops,
        // so the count stays above 0.
        if (started++ == 0) EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.FOREGROUND));
      }
      @Override public void onActivityStopped(Activity a) {
        if (--started == 0) EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.BACKGROUND));
      }
      @Override public void onActivityCreated(Activity a, Bundle b) {}
      @Override public void onActivityResumed(Activity a) {}
      @Override public void onActivityPaused(Activity a) {}
      @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
      @Override public void onActivityDestroyed(Activity a) {}
    });
  }
}
