/*
 * Thin wrappers over one private SharedPreferences file, which holds values such as "token" and
 * "appLogo". Every write uses apply, so readers in the same process see it at once while the disk
 * write happens later.
 */
package com.app.devlib.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtils {
  private static final String NAME = "ral_prefs";

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
  }

  public static String obtainData(Context context, String key, String def) {
    return prefs(context).getString(key, def);
  }

  public static boolean obtainBooleanData(Context context, String key, boolean def) {
    return prefs(context).getBoolean(key, def);
  }

  public static void saveData(Context context, String key, String value) {
    // A null value removes the key; this is how AccountBiz.logout clears the token.
    prefs(context).edit().putString(key, value).apply();
  }

  public static void saveBooleanData(Context context, String key, boolean value) {
    prefs(context).edit().putBoolean(key, value).apply();
  }

  public static void saveIntData(Context context, String key, int value) {
    prefs(context).edit().putInt(key, value).apply();
  }
}
