/*
 * Keeps an EditText's emoji rendering in step with its content. Every text change, and every emoji
 * size change, hands the editable text to EmojiSpanner.applyEmojiSpans with the emoji size,
 * alignment, default text size and system-default flag held in fields. The XML constructors read
 * those values from the KzEmoji styleable. The plain constructor takes both sizes from the current
 * text size.
 */
package com.netease.bluebox.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.netease.bluebox.AppContext;

import com.netease.bluebox.R;
import unnamed.EmojiSpanner;

public class KzEmojiEditText extends EditText {

    private int emojiSize;
    private int alignment;
    private boolean useSystemDefault = true;
    private int defaultTextSize;

    public KzEmojiEditText(Context context) {
        super(context);
        setTypeface(AppContext.getInstance().defaultTypeface);
        emojiSize = (int) getTextSize();
        defaultTextSize = (int) getTextSize();
    }

    public KzEmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setTypeface(AppContext.getInstance().defaultTypeface);
        }
        loadAttributes(attrs);
    }

    public KzEmojiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(AppContext.getInstance().defaultTypeface);
        loadAttributes(attrs);
    }

    private void loadAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.KzEmoji);
        // Index 0 is read as a pixel dimension and truncated to int, and falls back to the text
        // size when the attribute is absent.
        emojiSize = (int) typedArray.getDimension(0, getTextSize());
        alignment = typedArray.getInt(1, 1);
        useSystemDefault = typedArray.getBoolean(4, true);
        typedArray.recycle();
        defaultTextSize = (int) getTextSize();
        // Fields are assigned only after the superclass constructor returns, so the current text
        // is set again to pass through onTextChanged with the values just loaded.
        setText(getText());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        updateEmojis();
    }

    public void setEmojiSize(int pixels) {
        emojiSize = pixels;
        updateEmojis();
    }

    private void updateEmojis() {
        EmojiSpanner.applyEmojiSpans(getContext(), getText(), emojiSize, alignment, defaultTextSize, useSystemDefault);
    }

    /**
     * Set view to use system default emoji, true for yes, false for no
     */
    public void setUseSystemDefault(boolean useSystemDefault) {
        // Nothing is reapplied here, so the new flag takes effect at the next text change or
        // setEmojiSize call.
        this.useSystemDefault = useSystemDefault;
    }

}
