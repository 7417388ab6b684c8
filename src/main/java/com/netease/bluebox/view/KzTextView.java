/*
 * Displays text in the app's default typeface, with an optional highlighted substring and emulated
 * letter spacing. Each setter stores its input in plain fields and then calls applyTextSpans,
 * which rebuilds the displayed text from scratch and hands it to the superclass setText. getText
 * returns the stored plain string, not the spanned one. Highlighting is case-insensitive without
 * letter spacing and case-sensitive with it, and only the first match is colored.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;


public class KzTextView extends TextView {
    /**
     * Extra spacing as read from the dimension attribute; zero or negative means no spacing spans
     * are built.
     */
    private float letterSpacing = 0;
    private String text;
    private String highlightText = "";

    public KzTextView(Context context) {
        super(context);
        setTypeface(AppContext.getInstance().defaultTypeface);
    }

    public KzTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (AppContext.getInstance() != null) {
            setTypeface(AppContext.getInstance().defaultTypeface);
        }
        // Index 0 is read as the bold flag and index 1 as the letter spacing, so the attribute
        // order in the KzTextView styleable matters.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KzTextView);
        setBold(a.getBoolean(0, false));
        setLetterSpacing(a.getDimension(1, 0));
        a.recycle();
    }

    public KzTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(AppContext.getInstance().defaultTypeface);
    }

    @Override
    public float getLetterSpacing() {
        return letterSpacing;
    }

    @Override
    public void setLetterSpacing(float letterSpacing) {
        // Replaces the platform letter spacing; the value lives only in this field and is applied
        // through spans.
        this.letterSpacing = letterSpacing;
        applyTextSpans();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Keeps the plain string so later spacing or highlight changes can rebuild spans from
        // unstyled text; null becomes an empty string.
        if (text != null) {
            this.text = text.toString();
        } else {
            this.text = "";
        }
        applyTextSpans();
    }

    public void setText(CharSequence text, CharSequence highlight) {
        if (text != null) {
            this.text = text.toString();
        } else {
            this.text = "";
        }
        if (highlight != null) {
            highlightText = highlight.toString();
        } else {
            highlightText = "";
        }
        applyTextSpans();
    }

    public void setBold(boolean bold) {
        getPaint().setFakeBoldText(bold);
    }

    @Override
    public CharSequence getText() {
        return text;
    }

    private void applyTextSpans() {
        if (text == null) {
            return;
        }

        if (letterSpacing <= 0) {
            if (highlightText != null && !highlightText.isEmpty()) {
                // Both sides are lowercased, so "Foo" matches the highlight "fOO"; the span covers
                // the highlight's length from the first match.
                int start = text.toLowerCase().indexOf(highlightText.toLowerCase());
                if (start >= 0) {
                    SpannableString spannable = new SpannableString(text);
                    ForegroundColorSpan fcs = new ForegroundColorSpan(AppContext.getInstance().getResources().getColor(R.color.ColorSearchTipHighlight));
                    spannable.setSpan(fcs, start, start + highlightText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    super.setText(spannable, BufferType.SPANNABLE);
                } else {
                    super.setText(text, BufferType.NORMAL);
                }
            } else {
                super.setText(text, BufferType.NORMAL);
            }
        } else {
            // letter spacing is emulated by inserting scaled non-breaking spaces between characters
            StringBuilder builder = new StringBuilder();

            // Puts one non-breaking space between each pair of characters, so "abc" becomes a,
            // space, b, space, c with length 5; characters sit at even indices and spaces at odd
            // ones.
            for (int i = 0; i < text.length(); i++) {
                builder.append(text.charAt(i));
                if (i + 1 < text.length()) {
                    builder.append("\u00A0");
                }
            }

            SpannableString finalText = new SpannableString(builder.toString());
            if (builder.toString().length() > 1) {
                for (int i = 1; i < builder.toString().length(); i += 2) {
                    // Each inserted space is scaled horizontally by (letterSpacing + 1) / 10; a
                    // spacing of 4 gives a scale of 0.5.
                    finalText.setSpan(new ScaleXSpan((letterSpacing + 1) / 10), i, i + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            if (highlightText != null && !highlightText.isEmpty()) {
                int start = text.indexOf(highlightText);
                if (start >= 0) {
                    // Index i of the plain text sits at 2i in the spaced text: with "abc" and
                    // highlight "bc", start 1 maps to 2, and the end 6 is clamped to the length 5.
                    finalText.setSpan(new ForegroundColorSpan(AppContext.getInstance().getResources().getColor(R.color.ColorTextStrong)),
                            start * 2, Math.min((start + highlightText.length()) * 2, finalText.length()),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            super.setText(finalText, BufferType.SPANNABLE);
        }
    }
}
