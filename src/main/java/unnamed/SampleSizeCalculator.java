/*
 * Stateless integer arithmetic; the result is always a power of two and at least 1.
 */
package unnamed;

/**
 * Picks the BitmapFactory sample size for a decode: the largest power of two that still keeps
 * both sides at least as large as requested.
 */
public class SampleSizeCalculator {

    public static int calculate(int width, int height, int requestWidth, int requestHeight) {
        int sampleSize = 1;
        // An unknown size (an undecodable file) or no request decodes at full size.
        if (width <= 0 || height <= 0 || requestWidth <= 0 || requestHeight <= 0) {
            return sampleSize;
        }
        // Keeps doubling while halving once more still meets both requests. Example: 4000x3000 to
        // 1000x700: 2 gives 2000x1500 and 4 gives 1000x750, but 8 would give a width of 500, so
        // the result is 4.
        while (width / (sampleSize * 2) >= requestWidth && height / (sampleSize * 2) >= requestHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
