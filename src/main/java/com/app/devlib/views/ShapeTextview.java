/*
 * Text view whose background can be set in code as a filled, rounded and stroked shape.
 */
package com.app.devlib.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class ShapeTextview extends TextView {

  public ShapeTextview(Context context) {
    super(context);
  }

  public ShapeTextview(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Each call builds a new GradientDrawable, so any earlier style is replaced; radius and stroke
   * width are in pixels, not dp.
   */
  public void setBgStyle(int solidColor, int radius, int strokeWidth, int strokeColor) {
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(solidColor);
    bg.setCornerRadius(radius);
    bg.setStroke(strokeWidth, strokeColor);
    setBackground(bg);
  }
}
