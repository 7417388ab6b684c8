/*
 * Fallback flag value, Flags.FLAG_GROUP, for comment rows without group rights.
 */
package unnamed;

public class CommentDefaults {
    public static final int flags = Flags.FLAG_GROUP;
}
