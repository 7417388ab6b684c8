/*
 * Inserts a String model into the editor as text, except the string for one emoticon code point,
 * which deletes backward instead; other models are ignored.
 */
package unnamed;

import com.netease.bluebox.domain.model.RichEditInfo;
import com.netease.bluebox.richeditor.RichEditor;

public class TextItem extends ImageItemSpec {
	@Override
	public <T> void insertImage(RichEditInfo info, T model, RichEditor editor) {
		if (model instanceof String) {
			String text = (String) model;
			if (text.equals(Emoticon.codePointToString(128281))) {
				editor.deleteBackward();
			} else {
				editor.insertText(text);
			}
		}
	}
}
