/*
 * Shows one dot ImageView per page of a bound ViewPager and marks the dot for the current page
 * with a separate drawable and padding. The constructor reads styled attributes, builds two
 * GradientDrawable shapes wrapped in LayerDrawables, and applies them through the setDefault*
 * methods, which only act while no style resource is set for that state. setViewPager must be
 * called once with a pager that already has an adapter; it registers this view as the pager's page
 * listener and as a DataSetObserver, then builds the dots. Page scroll callbacks move the
 * selection through selectIndicator, while adapter changes add or remove dots to match the page
 * count, using PageCountProvider when the adapter implements it.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.netease.bluebox.R;

import java.util.ArrayList;

import unnamed.ImageHelper;
import unnamed.Logger;

public class ViewPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
    /**
     * Position last passed to selectIndicator; rebuildIndicators reselects it after recreating the
     * dots, and selectIndicator skips work while it is unchanged.
     */
    protected int currentPosition;
    /**
     * Number of dots currently built; onChanged diffs the new adapter count against it, and
     * onPageScrolled skips selection while it is 0 so the modulo never divides by zero.
     */
    protected int pageCount = 0;
    protected Context context;
    protected Shape shape = Shape.Oval;
    private ViewPager viewPager;
    /**
     * Optional listener that receives each page callback forwarded from this view, before the
     * indicator updates itself; forwarding happens only while it is non-null.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private IndicatorVisibility visibility = IndicatorVisibility.Visible;
    /**
     * Drawables actually put on the dots: either the default shape layers or the resource
     * drawables chosen in setIndicatorStyleResource.
     */
    protected Drawable selectedDrawable;
    protected Drawable unselectedDrawable;
    protected Drawable slideOutDrawable;
    /**
     * Dot currently showing selectedDrawable, or null before the first successful selection and
     * right after rebuildIndicators clears the dots.
     */
    protected ImageView selectedView;
    protected ArrayList<ImageView> indicatorViews = new ArrayList<>();
    /**
     * Nonzero once a style resource is set for that state; the setDefault* methods then leave the
     * matching GradientDrawable untouched.
     */
    private int selectedStyleRes;
    private int unselectedStyleRes;
    private int selectedColor;
    private int unselectedColor;
    protected float selectedWidth;
    protected float selectedHeight;
    protected float unselectedWidth;
    protected float unselectedHeight;
    /**
     * Shapes edited by the setDefault* methods; because selectedLayer and unselectedLayer wrap
     * these same objects, edits reach the dots without recreating any view.
     */
    private GradientDrawable selectedShape;
    private GradientDrawable unselectedShape;
    /**
     * Keeps the dot count in step with the adapter without resetting the current selection.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            Logger.log("onchange");
            int count;
            PagerAdapter adapter = viewPager.getAdapter();
            if (adapter instanceof PageCountProvider) {
                count = ((PageCountProvider) adapter).getPageCount();
            } else {
                count = adapter.getCount();
            }
            // Growing: append the missing dots at the end with the unselected drawable and
            // padding, e.g. pageCount 3 and count 5 adds two dots.
            if (count > pageCount) {
                for (int i = 0; i < count - pageCount; i++) {
                    ImageView imageView = new ImageView(context);
                    imageView.setImageDrawable(unselectedDrawable);
                    imageView.setPadding((int) unselectedPaddingLeft, (int) unselectedPaddingTop, (int) unselectedPaddingRight, (int) unselectedPaddingBottom);
                    addView(imageView);
                    ImageHelper.tintImageView(imageView);
                    indicatorViews.add(imageView);
                }
            } else if (count < pageCount) {
                // Shrinking: dots are dropped from the front of both the list and the layout, e.g.
                // going from 5 to 3 removes the first two.
                for (int i = 0; i < pageCount - count; i++) {
                    removeView(indicatorViews.get(0));
                    indicatorViews.remove(0);
                }
            }
            // Stored only after the loops, since both loop bounds read the old value.
            pageCount = count;
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            // Invalidation recreates every dot from scratch instead of diffing the count.
            rebuildIndicators();
        }
    };
    private float defaultSelectedPaddingH;
    private float defaultSelectedPaddingV;
    private float defaultUnselectedPaddingH;
    private float defaultUnselectedPaddingV;
    protected float selectedPaddingLeft;
    protected float selectedPaddingRight;
    protected float selectedPaddingTop;
    protected float selectedPaddingBottom;
    protected float unselectedPaddingLeft;
    protected float unselectedPaddingRight;
    protected float unselectedPaddingTop;
    protected float unselectedPaddingBottom;
    private LayerDrawable selectedLayer;
    private LayerDrawable unselectedLayer;

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Attributes are read by index into R.styleable.PagerIndicator, so the indices below must
        // follow that styleable's declaration order.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.PagerIndicator, 0, 0);

        // Stored as an enum ordinal; a value matching no constant leaves the field at its default
        // Visible. The shape below is resolved the same way, defaulting to Oval.
        int visibilityValue = arr.getInt(0, IndicatorVisibility.Visible.ordinal());
        for (IndicatorVisibility visibility : IndicatorVisibility.values()) {
            if (visibility.ordinal() == visibilityValue) {
                this.visibility = visibility;
                break;
            }
        }

        int shapeValue = arr.getInt(1, Shape.Oval.ordinal());
        for (Shape shape : Shape.values()) {
            if (shape.ordinal() == shapeValue) {
                this.shape = shape;
                break;
            }
        }
        selectedStyleRes = arr.getResourceId(4, 0);
        unselectedStyleRes = arr.getResourceId(5, 0);

        // Defaults: opaque white for the selected dot, white with alpha 33 for unselected dots.
        selectedColor = arr.getColor(2, Color.rgb(255, 255, 255));
        unselectedColor = arr.getColor(3, Color.argb(33, 255, 255, 255));

        // Sizes default to 6dp converted to pixels, e.g. 12px at density 2.
        selectedWidth = arr.getDimension(6, (int) dpToPx(6));
        selectedHeight = arr.getDimensionPixelSize(7, (int) dpToPx(6));
        unselectedWidth = arr.getDimensionPixelSize(8, (int) dpToPx(6));
        unselectedHeight = arr.getDimensionPixelSize(9, (int) dpToPx(6));

        selectedShape = new GradientDrawable();
        unselectedShape = new GradientDrawable();


        // Padding defaults: 3dp for the selected pair, 0dp for the unselected pair.
        defaultSelectedPaddingH = arr.getDimensionPixelSize(10, (int) dpToPx(3));
        defaultSelectedPaddingV = arr.getDimensionPixelSize(11, (int) dpToPx(3));
        defaultUnselectedPaddingH = arr.getDimensionPixelSize(12, (int) dpToPx(0));
        defaultUnselectedPaddingV = arr.getDimensionPixelSize(13, (int) dpToPx(0));
        // Each side falls back to one of the four defaults above: left to the selected horizontal
        // one, right to the selected vertical one, top and bottom to the unselected pair; the
        // unselected sides use the same mapping.
        selectedPaddingLeft = arr.getDimensionPixelSize(14, (int) defaultSelectedPaddingH);
        selectedPaddingRight = arr.getDimensionPixelSize(15, (int) defaultSelectedPaddingV);
        selectedPaddingTop = arr.getDimensionPixelSize(16, (int) defaultUnselectedPaddingH);
        selectedPaddingBottom = arr.getDimensionPixelSize(17, (int) defaultUnselectedPaddingV);
        unselectedPaddingLeft = arr.getDimensionPixelSize(18, (int) defaultSelectedPaddingH);
        unselectedPaddingRight = arr.getDimensionPixelSize(19, (int) defaultSelectedPaddingV);
        unselectedPaddingTop = arr.getDimensionPixelSize(20, (int) defaultUnselectedPaddingH);
        unselectedPaddingBottom = arr.getDimensionPixelSize(21, (int) defaultUnselectedPaddingV);

        // Wrapping the shapes lets later shape, color and size changes reach the dots through the
        // same drawable instances.
        selectedLayer = new LayerDrawable(new Drawable[]{selectedShape});
        unselectedLayer = new LayerDrawable(new Drawable[]{unselectedShape});
        // Style resources must be applied first, because the setters that follow check
        // selectedStyleRes and unselectedStyleRes and skip the default shapes when those are
        // nonzero. Sizes are already in pixels, hence Unit.Px.
        setIndicatorStyleResource(selectedStyleRes, unselectedStyleRes);
        setDefaultIndicatorShape(shape);
        setDefaultSelectedIndicatorSize(selectedWidth, selectedHeight, Unit.Px);
        setDefaultUnselectedIndicatorSize(unselectedWidth, unselectedHeight, Unit.Px);
        setDefaultIndicatorColor(selectedColor, unselectedColor);
        setIndicatorVisibility(visibility);
        arr.recycle();

    }

    /**
     * Applies Oval, or a rectangle for any other value, to each default shape whose state has no
     * style resource, then re-sets the drawables on the existing dots.
     */
    public void setDefaultIndicatorShape(Shape shape) {
        if (selectedStyleRes == 0) {
            if (shape == Shape.Oval) {
                selectedShape.setShape(GradientDrawable.OVAL);
            } else {
                selectedShape.setShape(GradientDrawable.RECTANGLE);
            }
        }
        if (unselectedStyleRes == 0) {
            if (shape == Shape.Oval) {
                unselectedShape.setShape(GradientDrawable.OVAL);
            } else {
                unselectedShape.setShape(GradientDrawable.RECTANGLE);
            }
        }
        refreshDrawables();
    }


    /**
     * A nonzero selectedRes makes the selected drawable the anim_slide_in AnimationDrawable, while
     * a nonzero unselectedRes is loaded directly as the unselected drawable; a zero value puts
     * that state back on its default layer. slideOutDrawable is reloaded on every call.
     */
    public void setIndicatorStyleResource(int selectedRes, int unselectedRes) {
        selectedStyleRes = selectedRes;
        unselectedStyleRes = unselectedRes;
        if (selectedRes == 0) {
            selectedDrawable = selectedLayer;
        } else {
            selectedDrawable = (AnimationDrawable) getResources().getDrawable(R.anim.anim_slide_in);
        }
        if (unselectedStyleRes == 0) {
            unselectedDrawable = unselectedLayer;
        } else {
            unselectedDrawable = context.getResources().getDrawable(unselectedStyleRes);
        }

        slideOutDrawable = (AnimationDrawable) getResources().getDrawable(R.anim.anim_slide_out);
        refreshDrawables();
    }

    /**
     * Colors only the default shapes; a state with a style resource keeps its own drawable.
     */
    public void setDefaultIndicatorColor(int selectedColor, int unselectedColor) {
        if (selectedStyleRes == 0) {
            selectedShape.setColor(selectedColor);
        }
        if (unselectedStyleRes == 0) {
            unselectedShape.setColor(unselectedColor);
        }
        refreshDrawables();
    }

    /**
     * Acts only for a state without a style resource; DP values are converted first, e.g. 6dp at
     * density 3 becomes 18px, then truncated to int for setSize.
     */
    public void setDefaultSelectedIndicatorSize(float width, float height, Unit unit) {
        if (selectedStyleRes == 0) {
            if (unit == Unit.DP) {
                width = dpToPx(width);
                height = dpToPx(height);
            }
            selectedShape.setSize((int) width, (int) height);
            refreshDrawables();
        }
    }

    public void setDefaultUnselectedIndicatorSize(float width, float height, Unit unit) {
        if (unselectedStyleRes == 0) {
            if (unit == Unit.DP) {
                width = dpToPx(width);
                height = dpToPx(height);
            }
            unselectedShape.setSize((int) width, (int) height);
            refreshDrawables();
        }
    }

    public void setDefaultIndicatorSize(float width, float height, Unit unit) {
        setDefaultSelectedIndicatorSize(width, height, unit);
        setDefaultUnselectedIndicatorSize(width, height, unit);
    }

    /**
     * Multiplies by display density; the result is fractional, and callers truncate it.
     */
    private float dpToPx(float dp) {
        Resources r = getContext().getResources();
        float px = dp * r.getDisplayMetrics().density;
        return px;
    }

    /**
     * INVISIBLE rather than GONE is used, so a hidden indicator keeps its layout space.
     */
    public void setIndicatorVisibility(IndicatorVisibility visibility) {
        if (visibility == IndicatorVisibility.Visible) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(INVISIBLE);
        }
        refreshDrawables();
    }

    /**
     * Throws when the pager has no adapter. Only the first pager is bound: later calls are ignored
     * even with another pager, and setOnPageChangeListener replaces any listener already set on
     * that pager.
     */
    public void setViewPager(ViewPager viewPager) {
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("Viewpager does not have adapter instance");
        } else {
            if (this.viewPager == null) {
                this.viewPager = viewPager;
                this.viewPager.setOnPageChangeListener(this);
                this.viewPager.getAdapter().registerDataSetObserver(dataSetObserver);
                rebuildIndicators();
            }
        }
    }

    /**
     * Re-applies the drawables to the existing dots. The selected branch restarts selectedDrawable
     * when it is an AnimationDrawable.
     */
    private void refreshDrawables() {
        for (View view : indicatorViews) {
            // Selection is matched by object equality with selectedView, not by position.
            if (selectedView != null && selectedView.equals(view)) {
                ((ImageView) view).setImageDrawable(selectedDrawable);
                if (selectedDrawable instanceof AnimationDrawable) {
                    ((AnimationDrawable) selectedDrawable).stop();
                    ((AnimationDrawable) selectedDrawable).start();
                }
            } else {
                ((ImageView) view).setImageDrawable(unselectedDrawable);
            }
        }
    }

    /**
     * Resets all dots and does nothing until setViewPager has bound a pager. The old selection is
     * dropped, then reapplied with forceSelect so currentPosition gets the selected drawable on
     * the new views.
     */
    public void rebuildIndicators() {
        if (viewPager != null) {
            pageCount = getPageCount();
            selectedView = null;
            for (View view : indicatorViews) {
                removeView(view);
            }
            indicatorViews.clear();
            for (int i = 0; i < pageCount; i++) {
                ImageView imageView = new ImageView(context);
                imageView.setImageDrawable(unselectedDrawable);
                imageView.setPadding((int) unselectedPaddingLeft, (int) unselectedPaddingTop, (int) unselectedPaddingRight, (int) unselectedPaddingBottom);
                ImageHelper.tintImageView(imageView);
                addView(imageView);
                indicatorViews.add(imageView);
            }
            selectIndicator(currentPosition, true);
        }
    }

    /**
     * Prefers PageCountProvider, so an adapter can report a dot count different from its getCount.
     */
    protected int getPageCount() {
        if (viewPager.getAdapter() instanceof PageCountProvider) {
            return ((PageCountProvider) viewPager.getAdapter()).getPageCount();
        }
        return viewPager.getAdapter().getCount();
    }

    /**
     * Runs only when the position changed or forceSelect is set, so repeated onPageScrolled calls
     * do not restart the selected animation.
     */
    protected void selectIndicator(int position, boolean forceSelect) {
        if (currentPosition != position || forceSelect) {
            if (selectedView != null) {
                selectedView.setImageDrawable(unselectedDrawable);
                selectedView.setPadding((int) unselectedPaddingLeft, (int) unselectedPaddingTop, (int) unselectedPaddingRight, (int) unselectedPaddingBottom);
            }
            // Dots are looked up among the layout's children at position + 1, so this index
            // differs from the indicatorViews index; when no child exists there nothing is
            // selected, yet the previous dot has already been reset and currentPosition still
            // updates.
            ImageView currentView = (ImageView) getChildAt(position + 1);
            if (currentView != null) {
                currentView.setImageDrawable(selectedDrawable);
                // Stopping before starting makes the animation replay from its first frame on each
                // new selection.
                if (selectedDrawable instanceof AnimationDrawable) {
                    ((AnimationDrawable) selectedDrawable).stop();
                    ((AnimationDrawable) selectedDrawable).start();
                }
                currentView.setPadding((int) selectedPaddingLeft, (int) selectedPaddingTop, (int) selectedPaddingRight, (int) selectedPaddingBottom);
                selectedView = currentView;
            }
            currentPosition = position;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        if (pageCount != 0) {
            // Maps the pager position onto the dot range before selectIndicator adds its child
            // offset; e.g. pageCount 3 and position 4 give 4 % 3 - 1 = 0, which selects child 1.
            selectIndicator(position % pageCount - 1, false);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Selection is driven by onPageScrolled, so this callback only forwards.
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    public enum Unit {
        DP, Px
    }

    public enum Shape {
        Oval, Rectangle
    }

    public enum IndicatorVisibility {
        Visible, Invisible
    }

    public interface PageCountProvider {
        int getPageCount();
    }
}
