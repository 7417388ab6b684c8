package com.netease.ypw.android.business.view;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.ypw.android.business.activity.BaseActivity;

import com.netease.bluebox.R;

/**
 * Overlay that plays the credit-adding animation once, then hides itself.
 */
public class AddingEffect extends RelativeLayout {

    AnimatorSet animator;
    private TextView titleView;
    private TextView valueView;
    private RelativeLayout addingView;
    private int layoutId = R.layout.effect_adding_credit;

    /**
     * layoutId must be set before initView, because the layout is inflated from it there; the
     * AttributeSet constructors keep the credit layout.
     */
    public AddingEffect(Context context, int layoutId) {
        super(context);
        this.layoutId = layoutId;
        initView(context);
    }

    public AddingEffect(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AddingEffect(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(final Context context) {
        // The layout must contain adding_view with adding_title and adding_value inside it, or the
        // lookups below fail.
        LayoutInflater.from(context).inflate(layoutId, this, true);
        addingView = (RelativeLayout) findViewById(R.id.adding_view);
        titleView = (TextView) addingView.findViewById(R.id.adding_title);
        valueView = (TextView) addingView.findViewById(R.id.adding_value);

        animator =  (AnimatorSet)AnimatorInflater.loadAnimator(context, R.animator.credit_adding);
        animator.setTarget(addingView);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            // On finish the view goes GONE and a BaseActivity host is told to remove the effect.
            // Cancel does not do this.
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(GONE);
                if (context != null && context instanceof BaseActivity) {
                    ((BaseActivity)context).dismissAddingCreditEffect();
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

    public void playAnimation() {
        // Resets the offset left by the last run so each play starts from the same place.
        addingView.setTranslationY(0.0f);
        this.setVisibility(VISIBLE);
        animator.start();
    }

    public void setValue(int value) {
        // setValue and setString both write the value text and do nothing if it was not found.
        if (valueView != null) {
            valueView.setText(Integer.toString(value));
        }
    }

    public void setString(String str) {
        if (valueView != null) {
            valueView.setText(str);
        }
    }

    
}
