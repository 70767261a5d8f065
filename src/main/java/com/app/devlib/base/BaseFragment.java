/*
 * Abstract fragment that inflates the layout id from getContentView and marks itself initialised.
 * It also offers typed view lookup and bitmap helpers. getCircleBitmap first centre-crops the
 * bitmap to a square with getSquareCropBitmap, then paints it through a clamped shader as an
 * anti-aliased circle, with an optional stroke border.
 */
package com.app.devlib.base;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
  /**
   * Set to true once the view is inflated; nothing here resets it.
   */
  public boolean isInit;

  public abstract int getContentView();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(getContentView(), container, false);
    isInit = true;
    return view;
  }

  /**
   * Only works after onCreateView, because getView() returns null before the view exists.
   */
  public <T extends View> T getView(int id) {
    return getView().findViewById(id);
  }

  @Override
  public void onClick(View v) {
  }

  /** 居中裁剪为正方形 */
  public Bitmap getSquareCropBitmap(Bitmap bitmap) {
    if (bitmap == null) return null;
    int w = bitmap.getWidth(), h = bitmap.getHeight(), s = Math.min(w, h);
    // The offsets centre the square. For example, a 300x200 bitmap gives s=200 and a crop starting
    // at (50, 0).
    return Bitmap.createBitmap(bitmap, (w - s) / 2, (h - s) / 2, s, s);
  }

  public Bitmap getCircleBitmap(Bitmap bitmap, int borderWidth, int borderColor) {
    Bitmap square = getSquareCropBitmap(bitmap);
    if (square == null) return null;
    int s = square.getWidth();
    float r = s / 2f;
    Bitmap out = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(out);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    canvas.drawCircle(r, r, r, paint);
    if (borderWidth > 0) {
      Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
      border.setStyle(Paint.Style.STROKE);
      border.setStrokeWidth(borderWidth);
      border.setColor(borderColor);
      // The radius shrinks by half the stroke so the centred border stays inside the bitmap. For
      // example, s=100 and border 4 draw at radius 48, covering 46 to 50.
      canvas.drawCircle(r, r, r - borderWidth / 2f, border);
    }
    return out;
  }
}
