/*
 * Asks the editor to set an h1 heading when this spec is applied; info and model go unused.
 */
package unnamed;

import com.netease.bluebox.domain.model.RichEditInfo;
import com.netease.bluebox.richeditor.RichEditor;

public class HeadingOneItem extends ImageItemSpec {
	@Override
	public <T> void insertImage(RichEditInfo info, T model, RichEditor editor) {
		editor.setHeading("h1");
	}
}
