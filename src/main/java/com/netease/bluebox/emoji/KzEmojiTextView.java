/*
 * Displays text with emoji spans applied on every setText. Non-empty text is copied into a
 * SpannableStringBuilder and passed to EmojiSpanner.applyEmojiSpans with the size, alignment,
 * default text size, type, limit and system-default flag held in fields, and the result is shown.
 * loadAttributes fills those fields from the KzEmoji styleable, or from the text size alone when
 * there are no attributes.
 */
package com.netease.bluebox.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.netease.bluebox.R;
import unnamed.EmojiSpanner;

public class KzEmojiTextView extends TextView {

    private int emojiSize;
    private int alignment;
    private boolean useSystemDefault = false;
    private int defaultTextSize;
    private int emojiType = 0;
    private int emojiLimit = -1;

    public KzEmojiTextView(Context context) {
        super(context);
        loadAttributes(null);
    }

    public KzEmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
    }

    public KzEmojiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs);
    }

    private void loadAttributes(AttributeSet attrs) {
        defaultTextSize = (int) getTextSize();
        if (attrs == null) {
            emojiSize = (int) getTextSize();
        } else {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.KzEmoji);
            emojiSize = (int) typedArray.getDimension(0, getTextSize());
            alignment = typedArray.getInt(1, 1);

            useSystemDefault = typedArray.getBoolean(4, false);

            emojiType = typedArray.getInteger(2, 0);
            emojiLimit = typedArray.getInteger(3, -1);
            useSystemDefault = typedArray.getBoolean(4, false);
            typedArray.recycle();
        }
        // Field initializers and assignments run only after the superclass constructor, so any
        // text set during that constructor was processed with unset values; setting it again
        // reapplies spans with the loaded ones.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null or empty text skips the spanner and goes straight to the superclass.
        if (!TextUtils.isEmpty(text)) {
            SpannableStringBuilder spannable = new SpannableStringBuilder(text);
            EmojiSpanner.applyEmojiSpans(getContext(), spannable, emojiSize, alignment, defaultTextSize,
                                         emojiType, emojiLimit, useSystemDefault);
            text = spannable;
        }
        super.setText(text, type);
    }

    public void setEmojiSize(int pixels) {
        emojiSize = pixels;
        // The one-argument setText ends in the two-argument override above, so the current text
        // gets its spans again with the new size.
        super.setText(getText());
    }

    /**
     * Set view to use system default emoji, true for yes, false for no
     */
    public void setUseSystemDefault(boolean useSystemDefault) {
        this.useSystemDefault = useSystemDefault;
    }

}
