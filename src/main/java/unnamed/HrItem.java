/*
 * Calls the editor's horizontal rule command when this spec is applied; info and model go unused.
 */
package unnamed;

import com.netease.bluebox.domain.model.RichEditInfo;
import com.netease.bluebox.richeditor.RichEditor;

public class HrItem extends ImageItemSpec {
	@Override
	public <T> void insertImage(RichEditInfo info, T model, RichEditor editor) {
		editor.setHr();
	}
}
