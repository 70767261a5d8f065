/*
 * Toast helpers. The gravity variants share show(), which places the toast at that gravity with
 * zero x and y offsets. The plain showShort keeps the default position.
 */
package com.app.devlib.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

  public static void showShort(Context context, String text) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
  }

  public static void showShort(Context context, String text, int gravity) {
    show(context, text, gravity, Toast.LENGTH_SHORT);
  }

  public static void showLong(Context context, String text, int gravity) {
    show(context, text, gravity, Toast.LENGTH_LONG);
  }

  private static void show(Context context, String text, int gravity, int duration) {
    Toast toast = Toast.makeText(context, text, duration);
    toast.setGravity(gravity, 0, 0);
    toast.show();
  }
}
