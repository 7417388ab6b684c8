/*
 * Builds a PopupWindow around a styled TextView once, in the constructor, from the builder's
 * settings; show and dismiss then only place or close that same window. The bubble is the screen
 * width less 32dp wide, and it is shifted 16dp right of the anchor's left edge.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A short hint shown in a bubble next to a view, above it (Gravity.TOP) or below it (any other
 * gravity). A cancelable tooltip closes on a tap outside it or on itself.
 */
public class Tooltip {
    private final PopupWindow popup;
    private final View anchor;
    private final int gravity;

    private Tooltip(TooltipBuilder builder) {
        this.anchor = builder.anchor;
        this.gravity = builder.gravity;
        Context context = builder.context;

        TextView textView = new TextView(context);
        textView.setText(builder.text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        int padding = dp(context, 10);
        textView.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(dp(context, 4));
        textView.setBackgroundDrawable(background);

        int width = context.getResources().getDisplayMetrics().widthPixels - dp(context, 32);
        popup = new PopupWindow(textView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // PopupWindow needs a background drawable to act on outside touches on older platform
        // versions. A transparent one keeps the look of the TextView's own background.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(builder.cancelable);
        // Being focusable also lets the back key close a cancelable tooltip.
        popup.setFocusable(builder.cancelable);
        if (builder.cancelable) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * The cast truncates: 10dp gives 15px at density 1.5 and 27px at density 2.75.
     */
    private static int dp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public void show() {
        // An anchor not yet attached to a window has no token, and showing then would fail. In
        // that case the call does nothing and can be retried later, for example after layout.
        if (anchor == null || anchor.getWindowToken() == null) {
            return;
        }
        int xOffset = dp(anchor.getContext(), 16);
        if (gravity == Gravity.TOP) {
            View content = popup.getContentView();
            // The content is not laid out before its first show, so it is measured here, at most
            // the popup's width, to learn its height.
            content.measure(View.MeasureSpec.makeMeasureSpec(popup.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // This y offset lifts the popup from below the anchor to above it. With a 48px anchor
            // and 80px of content it is -128, so the bubble's bottom meets the anchor's top.
            popup.showAsDropDown(anchor, xOffset, -anchor.getHeight() - content.getMeasuredHeight());
        } else {
            popup.showAsDropDown(anchor, xOffset, 0);
        }
    }

    public void dismiss() {
        popup.dismiss();
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public static class TooltipBuilder {
        private final Context context;
        private View anchor;
        private CharSequence text = "";
        private int gravity = Gravity.BOTTOM;
        private boolean cancelable = true;

        public TooltipBuilder(Context context) {
            this.context = context;
        }

        public TooltipBuilder setAnchor(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public TooltipBuilder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public TooltipBuilder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public TooltipBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Tooltip build() {
            return new Tooltip(this);
        }
    }
}
