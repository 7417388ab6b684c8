/*
 * Attribute id arrays for two styleables, plus index constants into them; for example
 * KzTextView_highlightColor is index 2 of the KzTextView array.
 */
package unnamed;

public final class StyleableIds {

    public static final class Styleable {
        public static final int[] FullRepeatImage = {0x7f0100eb};
        public static final int[] KzTextView = {0x7f010120, 0x7f010121, 0x7f010122};
        public static final int FullRepeatImage_fri_src = 0;
        public static final int KzTextView_bold = 0;
        public static final int KzTextView_highlightColor = 2;
        public static final int KzTextView_letterSpacing = 1;
    }
}
