/*
 * Accumulates CommentItem objects as AppInfo entries in one AppListRequest, and marks each
 * accepted item's type as TYPE_VIDEO.
 */
package unnamed;

public class AppListRequestBuffer {
    public AppListRequest buffer;
    public boolean closed;
    public AppListRequestBuffer() {
        buffer = new AppListRequest();
        closed = false;
    }

    public boolean offer(CommentItem info) {
        // The size check runs before adding, so the list can reach 501 entries: at exactly 500,
        // one more item is still accepted.
        if (buffer.apps.size() > 500) {
            return false;
        }
        buffer.apps.add(AppListRequest.AppInfo.fromAppInfo(info));
        info.type = CommentItem.TYPE_VIDEO;
        return true;
    }

    public boolean isEmpty() {
        return buffer.apps.isEmpty();
    }

    public void clear() {
        buffer.apps.clear();
    }
}
