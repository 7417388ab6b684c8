/*
 * Plain data holders for rich-content items, each fixing its kind in the constructor: text 1,
 * image 2, game 3, plain 4, all returned by getType. BaseItemData's constructor is private, so
 * only the nested subclasses can set a kind. TextItemData's private constructor lets PlainItemData
 * share the text field under its own kind.
 */
package unnamed;

import com.netease.bluebox.data.Game;
import com.netease.bluebox.data.ImageFile;
import com.netease.bluebox.domain.model.GameEditInfo;

public class RichItemData {
	public static class BaseItemData {
		private int kind = 0;
		
		private BaseItemData(final int type) {
			kind = type;
		}
		
		public int getType() {
			return kind;
		}
	}
	
	public static class TextItemData extends BaseItemData {
		public String text;
		
		public TextItemData() {
			super(1);
		}
		
		private TextItemData(final int type) {
			super(type);
		}
	}
	
	public static class PlainItemData extends TextItemData {
		public PlainItemData() {
			super(4);
		}
	}

	public static class ImageItemData extends BaseItemData {
		public int index = -1;

		public ImageFile image;

		public ImageItemData() {
			super(2);
		}
	}
	
	public static class GameItemData extends BaseItemData {
		public Game game;
		public GameEditInfo gameInfo;
		public String remark = "";
		public boolean selected = false;
		
		public GameItemData() {
			super(3);
		}
	}
}
