/*
 * Five-star rating control. init builds five ImageView stars, and a tap on the n-th star gives
 * score n. A tap optionally recolors the stars and reports the score through RatingListener, while
 * setScore recolors without notifying. The layout comes from two XML attributes, and when the bar
 * is not clickable it swallows every touch.
 */
package com.netease.bluebox.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.netease.bluebox.R;

import unnamed.CommonUtils;
import unnamed.VectorDrawableUtils;

public class StarRatingBar extends LinearLayout {

    /**
     * Internal flag only; the overridden setClickable never reaches View.setClickable.
     */
    private boolean clickable = true;
    private boolean changeColorOnClick = true;
    /**
     * When false, stars past the score become GONE on the next updateStars call; it has no effect
     * before that.
     */
    private boolean showEmptyStart = true;

    private RatingListener ratingListener;

    private OnClickListener starClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!clickable) {
                return;
            }
            // The stars are the only children and were added in order, so child index 0 gives
            // score 1.
            int score = indexOfChild(v) + 1;
            if (changeColorOnClick) {
                updateStars(score);
            }
            if (ratingListener != null) {
                ratingListener.onRatingChanged(score);
            }
        }
    };

    public StarRatingBar(Context context) {
        super(context);
        init(context, null);
    }

    public StarRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StarRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StarRatingBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        // -1 marks an absent attribute. starInterval is an integer in dp and starSize a dimension
        // in pixels, read from the first and second entries of the StarRatingBar styleable.
        int starInterval = -1;
        int starSize = -1;
        if (attrs != null) {
            TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.StarRatingBar);
            starInterval = styled.getInt(0, -1);
            starSize = styled.getDimensionPixelSize(1, -1);
            styled.recycle();
        }
        for (int i = 0; i < 5; i++) {
            ImageView star = new ImageView(context);
            star.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The initial empty look is tinted ColorIconLight, whereas updateStars tints empty
            // stars ColorIconSecondary.
            star.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_star_dis, R.color.ColorIconLight));
            star.setOnClickListener(starClickListener);
            LayoutParams lp;
            // With no interval, the five stars share the width equally through weight 1 and
            // starSize is ignored. With an interval, each star is starSize square, or wraps its
            // content if no size was given. Every star after the first gets the interval as its
            // left margin; for example, an interval of 4 gives four gaps of 4dp.
            if (starInterval == -1) {
                lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
                lp.weight = 1;
            } else {
                if (starSize == -1) {
                    lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                } else {
                    lp = new LayoutParams(starSize, starSize);
                }
                if (i > 0) {
                    lp.leftMargin = CommonUtils.dpToPxDefault(starInterval);
                }
            }
            addView(star, lp);
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setEmptyStartVisible(boolean visible) {
        showEmptyStart = visible;
    }

    public void setChangeColorOnClick(boolean changeColorOnClick) {
        this.changeColorOnClick = changeColorOnClick;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting every event when the bar is not clickable keeps taps from reaching the
        // stars' click listener.
        return clickable ? super.onInterceptTouchEvent(ev) : true;
    }

    public void setScore(int score) {
        // Scores outside 1 to 5 are ignored, so this cannot clear the bar back to all-empty.
        if (score > 0 && score <= 5) {
            updateStars(score);
        }
    }

    public void setOnRatingListener(RatingListener ratingListener) {
        this.ratingListener = ratingListener;
    }

    protected void updateStars(int score) {
        int selectColor;
        // Each score from 1 to 5 has its own fill color; any other value falls back to
        // ColorIconSecondary.
        if (score == 1) {
            selectColor = R.color.ColorIconStarB;
        } else if (score == 2) {
            selectColor = R.color.ColorIconStarA;
        } else if (score == 3) {
            selectColor = R.color.ColorIconStarAA;
        } else if (score == 4) {
            selectColor = R.color.ColorIconStarS;
        } else if (score == 5) {
            selectColor = R.color.ColorIconStarSSS;
        } else {
            selectColor = R.color.ColorIconSecondary;
        }

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            ImageView star = (ImageView) getChildAt(i);
            // Example: score 3 fills stars 0 to 2 with ColorIconStarAA and leaves stars 3 and 4
            // empty, hidden when showEmptyStart is false. A score of 0 or below leaves every star
            // empty.
            if (i < score) {
                star.setVisibility(VISIBLE);
                star.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_star_sel, selectColor));
            } else {
                star.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_star_dis, R.color.ColorIconSecondary));
                if (showEmptyStart) {
                    star.setVisibility(VISIBLE);
                } else {
                    star.setVisibility(GONE);
                }
            }
        }
    }

    public interface RatingListener {
        void onRatingChanged(int score);
    }

}
