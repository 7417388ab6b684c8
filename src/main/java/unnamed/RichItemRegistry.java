/*
 * Routes editor work to RichItemSpec instances. addItem stores one spec per type, and buildIndex
 * then groups the stored specs under event types 0 to 8 by level, so every addItem call must come
 * first. dispatchEdit invokes the matching RichEditCallback method on each indexed spec, and
 * transformView passes HTML through the type-7 providers. resolveToken returns the first item a
 * type-8 provider builds, and applyAction hands a model straight to the spec stored for a type.
 */
package unnamed;

import com.netease.bluebox.common.SerializableSparseArray;
import com.netease.bluebox.domain.model.RichEditInfo;
import com.netease.bluebox.domain.model.RichViewInfo;
import com.netease.bluebox.richeditor.RichEditor;
import com.netease.bluebox.richeditor.item.RichItemContract;

import java.util.ArrayList;
import java.util.List;

public class RichItemRegistry {
	
	/**
	 * Specs keyed by the type passed to addItem; only buildIndex and applyAction read this map.
	 */
	private SerializableSparseArray<RichItemSpec> items = new SerializableSparseArray<>();
	/**
	 * Each event type maps to its specs at levels 2, 1 and 0 in that order; buildIndex is the only
	 * code that fills it.
	 */
	private SerializableSparseArray<List<RichItemSpec>> itemsByType = new SerializableSparseArray<>();
	
	public void addItem(int type, RichItemSpec item) {
		items.put(type, item);
	}
	
	/**
	 * Event types 0 to 8 are scanned; within each, specs are added level 2 first, then 1, then 0,
	 * and the item order decides ties. Specs with other levels are skipped. Calling this
	 * twice adds duplicates.
	 */
	public void buildIndex() {
		for (int j = 0; j < 9; j++) {
			// Example: GameAtItem and UserAtItem both return level 1 for type 2, so both land in
			// type 2's list in the order the items are stored.
			for (int k = 2; k > -1; k--) {
				for (int i = 0; i < items.size(); i++) {
					RichItemSpec item = items.valueAt(i);
					if (item.getLevel(j) == k) {
						List<RichItemSpec> specList = itemsByType.get(j);
						if (specList == null) {
							specList = new ArrayList<>();
							itemsByType.put(j, specList);
						}
						specList.add(item);
					}
				}
			}
		}
	}
	
	/**
	 * Returns null for a type no spec was indexed under, and each caller below checks for that.
	 */
	public List<RichItemSpec> itemsOfType(int type) {
		return itemsByType.get(type);
	}
	
	public void dispatchEdit(int type, RichEditInfo info) {
		final List<RichItemSpec> list = itemsOfType(type);
		if (list != null) {
			for (RichItemSpec spec : list) {
				if (spec instanceof RichItemContract.RichEditCallback) {
					RichItemContract.RichEditCallback callback = (RichItemContract.RichEditCallback) spec;
					// Event codes are 2 added, 3 removed, 5 moved and 6 updated; any other type
					// reaches no callback.
					switch (type) {
						case 3:
							callback.onItemRemoved(info);
							break;
						case 2:
							callback.onItemAdded(info);
							break;
						case 5:
							callback.onItemMoved(info);
							break;
						case 6:
							callback.onItemUpdated(info);
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public String transformView(int type, RichViewInfo info) {
		// Each provider's output feeds the next, so list order decides the result. For types other
		// than 7, or when the type has no list, the content is returned unchanged.
		String html = info.getContent();
		final List<RichItemSpec> list = itemsOfType(type);
		if (list != null) {
			for (RichItemSpec spec : list) {
				if (spec instanceof RichItemContract.RichViewInfoProvider) {
					RichItemContract.RichViewInfoProvider provider = (RichItemContract.RichViewInfoProvider) spec;
					switch (type) {
						case 7:
							html = provider.resolveUrl(html, info);
							break;
						default:
							break;
					}
				}
			}
		}
		return html;
	}
	
	public RichItemData.BaseItemData resolveToken(String token, RichViewInfo info) {
		// Providers are tried in level order; the first non-null item wins, and null means no
		// provider built an item from the token.
		final List<RichItemSpec> list = itemsOfType(8);
		if (list != null) {
			for (RichItemSpec spec : list) {
				if (spec instanceof RichItemContract.RichViewInfoProvider) {
					RichItemContract.RichViewInfoProvider provider = (RichItemContract.RichViewInfoProvider) spec;
					RichItemData.BaseItemData item = provider.buildRequest(token, info);
					if (item != null) {
						return item;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Reads the per-type spec map rather than the index, so it works without buildIndex; an
	 * unregistered type does nothing.
	 */
	public <T> void applyAction(int type, RichEditInfo info, T model, RichEditor editor) {
		// Throws ClassCastException if the registered spec is not a ImageItemSpec.
		ImageItemSpec item = (ImageItemSpec) items.get(type);
		if (item != null) {
			item.insertImage(info, model, editor);
		}
	}
}
