/*
 * Marker type for comment actions, tied to the data type they carry.
 */
package unnamed;

public interface CommentAction<T extends CommentActionData> {
}
