/*
 * Assorted helpers for views, bitmaps and files: unit conversion, compound drawables, view size, a
 * foreground check, version lookup, a cheap blur, and cache sizing and deletion. The file helpers
 * recurse through directories. The blur shrinks the bitmap and averages neighbouring pixels per
 * channel.
 */
package com.app.devlib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.devlib.app.App;

import java.io.File;
import java.util.Locale;

public class Utils {

  public static int dip2px(Context context, float dp) {
    // Adding 0.5 before the int cast rounds to nearest; for example, 10dp at density 2.625 is
    // 26.25, which becomes 26.
    return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
  }

  /** side: 0 左, 1 上, 2 右, 3 下 */
  public static void setDrawable(Context context, int side, TextView textView, int resId) {
    Drawable drawable = context.getDrawable(resId);
    // Bounds must be set here because setCompoundDrawables uses them as given, unlike its
    // WithIntrinsicBounds variant.
    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    Drawable[] ds = textView.getCompoundDrawables();
    // Only the chosen side is replaced; the other three drawables stay.
    ds[side] = drawable;
    textView.setCompoundDrawables(ds[0], ds[1], ds[2], ds[3]);
  }

  /** which: 0 宽, 1 高 */
  public static int getSize(View view, int which) {
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    int size = lp == null ? 0 : which == 0 ? lp.width : lp.height;
    // A positive layout size wins. MATCH_PARENT (-1) and WRAP_CONTENT (-2) fall back to the
    // measured size, which is 0 before layout.
    if (size > 0) return size;
    return which == 0 ? view.getMeasuredWidth() : view.getMeasuredHeight();
  }

  public static boolean isAppForeground(Context context) {
    // The answer comes only from App.started, the count of started activities.
    return App.started > 0;
  }

  public static int obtainVersionCode(Context context) {
    try {
      // Any lookup failure returns 0.
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (Exception e) {
      return 0;
    }
  }

  /** 缩小后做一次盒式模糊 */
  public static void blur(Context context, ImageView imageView, Bitmap bitmap) {
    if (bitmap == null) return;
    // Shrinking by 8 cuts the work and widens the blur; for example, 400x300 becomes 50x37. r=2
    // averages up to a 5x5 window, and Math.max keeps tiny bitmaps at least 1x1.
    int w = Math.max(1, bitmap.getWidth() / 8), h = Math.max(1, bitmap.getHeight() / 8), r = 2;
    int[] in = new int[w * h], out = new int[w * h];
    Bitmap.createScaledBitmap(bitmap, w, h, true).getPixels(in, 0, w, 0, 0, w, h);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int a = 0, red = 0, g = 0, b = 0, n = 0;
        for (int yy = Math.max(0, y - r); yy <= Math.min(h - 1, y + r); yy++) {
          // The window is clipped at the edges, so n drops; a corner pixel averages 3x3=9 samples
          // instead of 25.
          for (int xx = Math.max(0, x - r); xx <= Math.min(w - 1, x + r); xx++) {
            int c = in[yy * w + xx];
            // The unsigned shift keeps alpha from sign-extending. The other channels are masked to
            // one byte each.
            a += c >>> 24; red += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff; n++;
          }
        }
        // Each channel is averaged separately and packed back into ARGB.
        out[y * w + x] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | b / n;
      }
    }
    imageView.setImageBitmap(Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888));
  }

  public static long getFileSizes(File file) {
    File[] files = file.listFiles();
    // listFiles returns null for plain files and for missing or unreadable paths; only an actual
    // file adds its length.
    if (files == null) return file.isFile() ? file.length() : 0;
    long size = 0;
    for (File f : files) size += getFileSizes(f);
    return size;
  }

  public static String formetFileSize(long size) {
    if (size < 1024) return size + "B";
    // Thresholds use binary units; for example, 1536 gives "1.50KB" and 1048576 gives "1.00MB".
    if (size < 1024 * 1024) return String.format(Locale.US, "%.2fKB", size / 1024.0);
    return String.format(Locale.US, "%.2fMB", size / 1048576.0);
  }

  public static void deleteFolderFile(String path, boolean deleteThisPath) {
    File file = new File(path);
    File[] files = file.listFiles();
    if (files != null) {
      for (File f : files) deleteFolderFile(f.getAbsolutePath(), true);
    }
    // Children are deleted first because File.delete fails on a non-empty directory. With
    // deleteThisPath false, the folder is emptied but kept.
    if (deleteThisPath) file.delete();
  }
}
