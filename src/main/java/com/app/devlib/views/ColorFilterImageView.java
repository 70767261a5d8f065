/*
 * Image view that tints itself while pressed; each change of drawable state forces a redraw, so
 * the tint appears and clears with the press.
 */
package com.app.devlib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/** 按下时变暗 */
public class ColorFilterImageView extends ImageView {

  public ColorFilterImageView(Context context) {
    super(context);
  }

  public ColorFilterImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    invalidate();
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    // SRC_ATOP paints only where the view has already drawn, so transparent areas stay clear.
    if (isPressed()) canvas.drawColor(0x40000000, PorterDuff.Mode.SRC_ATOP);
  }
}
