/*
 * Base type of header contents; SectionHeader takes the Title kind and reads its fields on every
 * bind.
 */
package unnamed;

/**
 * What a list section's header row shows.
 */
public abstract class SectionHeaderInfo {

    /**
     * A title with a subtitle beside it; with more set the row shows a "more" mark and opens the
     * section's full list when tapped.
     */
    public static class Title extends SectionHeaderInfo {
        public final String title;
        public final String subtitle;
        /**
         * Read twice by SectionHeader: once for the mark's visibility and once for whether taps
         * are handled.
         */
        public final boolean more;

        public Title(String title, String subtitle, boolean more) {
            this.title = title;
            this.subtitle = subtitle;
            this.more = more;
        }
    }
}
