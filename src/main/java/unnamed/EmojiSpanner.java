package unnamed;

import android.content.Context;
import android.text.Spannable;
import android.util.SparseIntArray;

import com.netease.bluebox.R;

public final class EmojiSpanner {
    /**
     * Keyed by full code point; values are drawable resource ids, and a missing key reads as 0,
     * meaning no emoji.
     */
    private static final SparseIntArray emojiResources = new SparseIntArray(846);
    /**
     * Keyed by single private-use chars in the Basic Multilingual Plane, looked up before any code
     * point decoding.
     */
    private static final SparseIntArray bmpEmojiResources = new SparseIntArray(471);

    static {
        emojiResources.put(0x1F519, R.drawable.icon_90_emotion_delete);
    }

    private static boolean isPrivateUseChar(char ch) {
        // True for chars U+E000 through U+EFFF, since the top four bits of the 16-bit char are
        // 0xE.
        return (ch >> 12) == 0xE;
    }

    private static int lookupResource(Context context, int codePoint) {
        return emojiResources.get(codePoint);
    }

    private static int lookupBmpResource(char ch) {
        return bmpEmojiResources.get(((int) ch));
    }

    /**
     * @param size  Pixel size of emoji
     * @param align The vertical alignment of the emoji spans.
     */
    public static void applyEmojiSpans(Context context, Spannable spannable, int size, int align,
                                       int lineHeight, boolean lazy) {
        // A length of -1 means the range runs from 0 to the end of the text.
        applyEmojiSpans(context, spannable, size, align, lineHeight, 0, -1, lazy);
    }

    /**
     * Modifies the passed in spannable in place to have any emojis in the given range
     * replaced with EmojiDrawableSpans of the correct asset.
     *
     * @param size   Pixel size of emoji
     * @param align  The vertical alignment of the emoji spans.
     * @param start  The first character position in buffer to insert emojis.
     * @param length The length in buffer to insert emojis.
     * @param lazy   If true, the spannable is left unchanged.
     */
    public static void applyEmojiSpans(Context context, Spannable spannable, int size, int align,
                                       int lineHeight, int start, int length, boolean lazy) {
        if (lazy) {
            return;
        }

        int N = spannable.length();
        // A negative length, or one reaching past the text, clamps end to N; e.g. N=10, start=4,
        // length=20 gives end=10.
        int end = (length >= 0 && length < (N - start)) ? start + length : N;

        // Existing emoji spans are removed over the whole text, not just the range, so spans
        // outside the range are lost too.
        EmojiDrawableSpan[] toRemove = spannable.getSpans(0, N, EmojiDrawableSpan.class);
        for (int i = 0; i < toRemove.length; i++) {
            EmojiDrawableSpan old = toRemove[i];
            spannable.removeSpan(old);
        }

        int i = start;
        int codePointCount = 0;

        while (i < end) {
            codePointCount = 0;
            char c = spannable.charAt(i);
            int resId = 0;
            if (isPrivateUseChar(c)) {
                resId = lookupBmpResource(c);
                if (resId != 0) {
                    codePointCount = 1;
                }
            }
            if (resId == 0) {
                // A surrogate pair yields one code point of two chars, so the span and the step
                // cover both.
                int cp = Character.codePointAt(spannable, i);
                codePointCount = Character.charCount(cp);
                // Code points up to 0xFF are never looked up, so Latin-1 text stays plain.
                if (cp > 0xFF) {
                    resId = lookupResource(context, cp);
                }
                if (resId == 0) {
                    if (i + codePointCount < end) {
                        int cp2 = Character.codePointAt(spannable, i + codePointCount);
                        if (cp2 == 0x20E3) {
                            Character.charCount(cp2);
                            codePointCount += 0;
                        } else {
                            Character.charCount(cp2);
                            codePointCount += 0;
                        }
                    }
                }
            }
            // The step of codePointCount is taken whether or not a span was set, so every char is
            // visited once.
            if (resId > 0) {
                Object span = new EmojiDrawableSpan(context, resId, size, align, lineHeight);
                spannable.setSpan(span, i, i + codePointCount, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += codePointCount;
        }
    }
}
