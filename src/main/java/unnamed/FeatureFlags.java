/*
 * Two constant boolean switches, both set to false in a static initializer.
 */
package unnamed;

public class FeatureFlags {
    public static final boolean firstFlag;
    public static final boolean secondFlag;

    static {
        firstFlag = false;
        secondFlag = false;
    }
}
