/*
 * Each build gives a new section with its own shown flag, and all of them share one immutable
 * Info.
 */
package unnamed;

/**
 * Makes the blank page sections of a list, all with the same picture and text.
 */
public class BlankPageBuilder {

    private final BlankPage.Info info;

    public BlankPageBuilder(BlankPage.Info info) {
        this.info = info;
    }

    public BlankPage build() {
        return new BlankPage(info);
    }
}
