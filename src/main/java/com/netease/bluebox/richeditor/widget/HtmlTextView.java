/*
 * Converts the html with Html.fromHtml and optionally trims trailing whitespace. It then swaps
 * each URLSpan for a ClickableSpan that routes the tap to the LinkClickListener set here or, when
 * none is set, to the URLSpan's own handler.
 */
package com.netease.bluebox.richeditor.widget;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import unnamed.LinkClickListener;

/**
 * TextView that shows a piece of rich-text html; a tapped link goes to the tag listener, or is
 * opened as a plain link when there is none.
 */
public class HtmlTextView extends TextView {
    /**
     * On by default; fromHtml ends paragraphs with newlines, which would leave blank space under
     * the text.
     */
    private boolean removeFromHtmlSpace = true;
    private LinkClickListener tagListener;

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Whether the blank lines that html conversion leaves at the end of the text are removed.
     */
    public void setRemoveFromHtmlSpace(boolean removeFromHtmlSpace) {
        this.removeFromHtmlSpace = removeFromHtmlSpace;
    }

    public void setOnTagListener(LinkClickListener listener) {
        this.tagListener = listener;
    }

    public void setHtml(String html) {
        Spanned spanned = Html.fromHtml(html == null ? "" : html);
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        if (removeFromHtmlSpace) {
            int end = text.length();
            // Trims from the end only: 'Hi\n\n' becomes 'Hi', and all-whitespace text becomes
            // empty.
            while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
                end--;
            }
            text.delete(end, text.length());
        }
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        for (final URLSpan link : links) {
            int start = text.getSpanStart(link);
            int end = text.getSpanEnd(link);
            int flags = text.getSpanFlags(link);
            // Replaced over the same range with the same flags, so the link keeps its place; the
            // listener is read at tap time, so a setOnTagListener call after setHtml still takes
            // effect.
            text.removeSpan(link);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (tagListener != null) {
                        tagListener.onLinkClick(widget.getContext(), link.getURL());
                    } else {
                        link.onClick(widget);
                    }
                }
            }, start, end, flags);
        }
        if (links.length > 0) {
            // ClickableSpans get no taps without a movement method; it is set only when links
            // exist and is never removed for later text without links.
            setMovementMethod(LinkMovementMethod.getInstance());
        }
        setText(text);
    }
}
