/*
 * Declares a generic hook that inserts an item's image into a RichEditor using the given edit
 * info.
 */
package unnamed;

import com.netease.bluebox.domain.model.RichEditInfo;
import com.netease.bluebox.richeditor.RichEditor;

public abstract class ImageItemSpec extends RichItemSpec {
    abstract <T> void insertImage(RichEditInfo richEditInfo, T item, RichEditor richEditor) ;
}
