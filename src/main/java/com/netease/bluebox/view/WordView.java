/*
 * Image view that shows a fixed word icon and, while checked, draws a small filled triangle at the
 * bottom-right corner of that icon. initView loads the icon and records its intrinsic size so
 * onDraw can locate the corner, and setChecked toggles the mark and requests a redraw only when
 * the state changes.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.netease.bluebox.R;

import unnamed.CommonUtils;

public class WordView extends KzTintableImageView {

  private int imageWidth;
  private int imageHeight;
  private int offsetX;
  private int offsetY;
  private int arrowSize;
  private Paint paint;
  private Path path;
  private boolean checked;

  public WordView(final Context context) {
    super(context);
    initView();
  }

  public WordView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public WordView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView();
  }

  private void initView() {
    setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    setImageResource(R.drawable.btn_richediter_word);
    Drawable imageDrawable = getResources().getDrawable(R.drawable.btn_richediter_word);
    imageWidth = imageDrawable.getIntrinsicWidth();
    imageHeight = imageDrawable.getIntrinsicHeight();
    offsetX = 0;
    offsetY = 0;
    arrowSize = CommonUtils.dpToPxDefault(5);

    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(getResources().getColor(R.color.ColorIconSecondary));

    path = new Path();
    path.setFillType(Path.FillType.WINDING);
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);

    if (checked) {
      path.reset();

      // When the icon is drawn centred at intrinsic size, this is its right edge (and, below, its
      // bottom edge); e.g. a 48px-wide view with a 24px icon gives (48 + 24) / 2 = 36.
      int centerX = (getWidth() + imageWidth) / 2 + offsetX;
      int centerY = (getHeight() + imageHeight) / 2 + offsetY;

      // Right triangle whose right angle sits at (centerX + arrowSize, centerY), filled with the
      // paint color.
      path.moveTo(centerX, centerY);
      path.lineTo(centerX + arrowSize, centerY);
      path.lineTo(centerX + arrowSize, centerY - arrowSize);
      path.close();

      canvas.drawPath(path, paint);
    }
  }

  public void setChecked(final boolean b) {
    if (checked != b) {
      checked = b;
      this.invalidate();
    }
  }
}
