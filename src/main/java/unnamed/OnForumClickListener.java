/*
 * Row tap callback; forum may be null when an empty placeholder is tapped.
 */
package unnamed;

import android.view.View;

public interface OnForumClickListener {
    void onItemClick(View view, ForumInfo forum);
}
