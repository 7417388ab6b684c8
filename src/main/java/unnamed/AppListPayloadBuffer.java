/*
 * Collects entries built from CommentItem objects into one AppListPayload, accepting only items
 * that are enabled and not selected.
 */
package unnamed;

public class AppListPayloadBuffer {
    public AppListPayload buffer;
    public boolean closed;
    public AppListPayloadBuffer() {
        buffer = new AppListPayload();
        closed = false;
    }

    public boolean offer(CommentItem info) {
        // An accepted item returns true even when fromAppInfo yields null and nothing is added to
        // the list.
        if (!info.getSelected() && info.enabled) {
            AppListPayload.AppEntry entry = AppListPayload.AppEntry.fromAppInfo(info);
            if (entry != null) {
                buffer.apps.add(entry);
            }
            return true;
        }
        return false;
    }

    public void clear() {
        buffer.apps.clear();
    }
}
