/*
 * A horizontal layout that draws a coloured bar under its selected tab child and slides it toward
 * the next tab as the scroll offset grows. setScrollPosition stores the position and fraction and
 * redraws; onDraw interpolates the bar's edges and colour between the selected and following
 * TabView. Colours come from a custom colorizer when one is set, otherwise from the built-in
 * palette. Thickness and bottom offset also set the bottom padding so children leave room for the
 * bar.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import com.netease.bluebox.R;
import com.netease.bluebox.view.SlidingTabLayout;

public class SlidingTabIndicator extends LinearLayout {
    
    private int selectedPosition;
    private float positionOffset;
    
    private SlidingTabLayout.TabColorizer colorizer;
    private final ColorPalette palette;
    private int bottomOffset;
    private int indicatorThickness;
    private final Paint paint;
    
    public SlidingTabIndicator(Context context) {
        this(context, null);
    }
    
    SlidingTabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; this turns drawing back on so the indicator
        // appears.
        setWillNotDraw(false);
        
        final float density = getResources().getDisplayMetrics().density;
        
        TypedValue outValue = new TypedValue();
        final int themeForegroundColor = outValue.data;

        palette = new ColorPalette();
        palette.setColors(getResources().getColor(R.color.ColorTabIndicator));
        palette.setDividerColors(withAlpha(themeForegroundColor, (byte) 0x20));
        // Defaults are 6 dp above the bottom edge and 2 dp thick, converted with the display
        // density.
        bottomOffset = (int) (6 * density);
        indicatorThickness = (int) (2 * density);
        
        paint = new Paint();
    }
    
    public void setCustomColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        colorizer = customTabColorizer;
        invalidate();
    }
    
    public void setSelectedIndicatorColors(int... colors) {
        // Clearing the custom colorizer makes onDraw fall back to the palette holding these
        // colours.
        colorizer = null;
        palette.setColors(colors);
        invalidate();
    }
    
    public void setScrollPosition(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }
    
    public void setIndicatorThickness(int indicatorThickness) {
        this.indicatorThickness = indicatorThickness;
        // Padding is recomputed from both values so whichever setter runs last still reserves bar
        // plus gap.
        setPadding(0, 0, 0, bottomOffset + this.indicatorThickness);
    }

    public void setBottomOffset(int bottomOffset) {
        this.bottomOffset = bottomOffset;
        setPadding(0, 0, 0, this.bottomOffset + indicatorThickness);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = colorizer != null ? colorizer : palette;
        
        if (childCount > 0) {
            // Children are taken to be TabViews and selectedPosition a valid child index.
            SlidingTabLayout.TabView selectedTitle = (SlidingTabLayout.TabView) getChildAt(selectedPosition);
            int left = selectedTitle.getContentLeft();
            int right = selectedTitle.getContentRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);
            
            // The last tab has no neighbour to slide toward, so its bar stays put.
            if (positionOffset > 0.f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The argument order gives nextColor the weight positionOffset, so the colour
                    // shifts toward the next tab as the offset rises.
                    color = blendColors(nextColor, color, positionOffset);
                }
                SlidingTabLayout.TabView nextTitle = (SlidingTabLayout.TabView) getChildAt(selectedPosition + 1);
                // Linear interpolation: with left 100, next left 300 and offset 0.25, left becomes
                // 150.
                left = (int) (positionOffset * nextTitle.getContentLeft() + (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getContentRight() + (1.0f - positionOffset) * right);
            }
            
            paint.setColor(color);
            canvas.drawRect(left, height - indicatorThickness - bottomOffset, right, height - bottomOffset, paint);
        }
    }
    
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
    
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        // Color.rgb sets full alpha, so the blended colour is always opaque.
        return Color.rgb((int) r, (int) g, (int) b);
    }
    
    static class ColorPalette implements SlidingTabLayout.TabColorizer {
        
        private int[] colors;
        private int[] dividerColors;

        private ColorPalette() {
        }
                
        @Override
        public final int getIndicatorColor(int position) {
            // Positions wrap around the colour list, so two colours alternate across tabs.
            return colors[position % colors.length];
        }
        
        void setColors(int... colors) {
            this.colors = colors;
        }
        
        void setDividerColors(int... colors) {
            this.dividerColors = colors;
        }
    }
}
