/*
 * Shows a short overlay with a title and a value text. The overlay plays an animator set on its
 * inner content view and hides itself when that animation ends. Callers set the text with setValue
 * or setString and then call show. If the hosting context is a BaseActivity, the end of the
 * animation also tells that activity to dismiss the effect.
 */
package com.netease.bluebox.view;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.BaseActivity;

public class AddingEffect extends RelativeLayout {

    private TextView titleView;
    private TextView valueView;
    private RelativeLayout contentView;
    /**
     * The XML constructors keep this credit layout; the (Context, int) constructor replaces it
     * before initViews runs.
     */
    private int layoutId = R.layout.effect_adding_credit;
    AnimatorSet animator;

    public AddingEffect(Context context, int layoutId) {
        super(context);
        // This must be assigned before initViews, because the inflate call there reads layoutId.
        this.layoutId = layoutId;
        initViews(context);
    }

    public AddingEffect(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AddingEffect(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(final Context context) {
        // layoutId is set by the (Context, int) constructor; the XML constructors inflate the
        // credit layout.
        LayoutInflater.from(context).inflate(layoutId, this, true);

        contentView = (RelativeLayout) findViewById(R.id.adding_view);
        titleView = (TextView) contentView.findViewById(R.id.adding_title);
        valueView = (TextView) contentView.findViewById(R.id.adding_value);

        // The animator is loaded once per view and restarted on each show, so the resource's root
        // must be an animator set for this cast to succeed.
        animator = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.credit_adding);
        animator.setTarget(contentView);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The view goes GONE at the end of every run. Only a BaseActivity host is also
                // asked to dismiss; other contexts just see the view hidden.
                setVisibility(GONE);
                if (context != null && context instanceof BaseActivity) {
                    ((BaseActivity) context).dismissAddingCreditEffect();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    public void show() {
        // Resetting translationY to 0 makes each show start from the unshifted position, whatever
        // offset an earlier run left on the content view.
        contentView.setTranslationY(0);
        setVisibility(VISIBLE);
        animator.start();
    }

    public void setValue(int value) {
        // findViewById returns null when the inflated layout has no adding_value view; the value
        // is then silently dropped.
        if (valueView != null) {
            valueView.setText(Integer.toString(value));
        }
    }

    public void setString(String content) {
        if (valueView != null) {
            valueView.setText(content);
        }
    }
}
