/*
 * Draws the text field centred over the bar. setText may be called from any thread, because
 * postInvalidate queues the redraw on the UI thread.
 */
package com.jalvolin.tubevideodownloader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar with a line of text drawn over it.
 */
public class ProgressBarText extends ProgressBar {

  String text = "";
  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public ProgressBarText(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setColor(Color.WHITE);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(12 * getResources().getDisplayMetrics().density);
  }

  public synchronized void setText(String text) {
    this.text = text;
    postInvalidate();
  }

  @Override
  protected synchronized void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Moves the baseline half of ascent plus descent below the middle so the glyphs centre
    // vertically: height 20, ascent -9 and descent 3 give 10 + 3 = 13.
    float y = getHeight() / 2 - (paint.descent() + paint.ascent()) / 2;
    canvas.drawText(text, getWidth() / 2, y, paint);
  }
}
