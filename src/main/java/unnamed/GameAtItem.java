/*
 * Converts game mentions between numbered comment tokens such as <!--GAME0--> in stored content
 * and game-widget divs in the editor, keeping info.atGames and info.atGameMappings (items keyed by
 * game id) in step. onItemAdded expands tokens by their position in atGames. onItemMoved marks
 * which mappings still have a widget and numbers them, and onItemUpdated drops the rest.
 * onItemRemoved rebuilds atGames from those numbers and turns widgets back into tokens.
 */
package unnamed;

import android.text.TextUtils;

import com.netease.bluebox.data.Game;
import com.netease.bluebox.domain.model.GameEditInfo;
import com.netease.bluebox.domain.model.RichEditInfo;
import com.netease.bluebox.richeditor.RichEditor;
import com.netease.bluebox.richeditor.item.RichItemContract.RichEditCallback;
import com.netease.bluebox.richeditor.item.RichItemContract.RichEditItemInfo;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GameAtItem extends ImageItemSpec implements RichEditCallback {
    /**
     * Any non-empty token that does not yield a widget is dropped as an empty string, and an empty
     * token comes back unchanged. Example: GAME2 with three atGames entries expands atGames[2];
     * with two entries it returns an empty string.
     */
    String expandToken(String token, RichEditInfo info) {
        if (!CommonUtils.isEmpty(token)) {
            String upperToken = token.toUpperCase();
            if (upperToken.contains(getTag())) {
            	if (CommonUtils.isListEmpty(info.atGames)) {
            		return "";
            	}
            	
                // Only the first digit run counts, because the loop returns or breaks after one
                // match. A number too big for int is caught and also gives an empty string.
                Matcher matcher = Pattern.compile("[0-9]+").matcher(token);
                while (matcher.find()) {
                    try {
                        int index = Integer.parseInt(matcher.group());
                        if (index < info.atGames.size()) {
                        	// Expanding also registers the game in atGameMappings, which the later
                        	// conversions look up by the id in name.
                        	RichEditItemInfo<GameEditInfo> itemInfo = createGameItem(info, info.atGames.get(index));
                        	return toHtml(itemInfo);
                        }
                    } catch (Exception e) {
                    }
                    break;
                }
            }
            return "";
        }
        return token;
    }

    @Override
    public String getTag() {
        return "GAME";
    }

    /**
     * name carries the game id that the reverse conversions parse back; icon and name are
     * HTML-encoded, but id and uuid are not.
     */
    String toHtml(RichEditItemInfo<GameEditInfo> itemInfo) {
        return String.format("<div name=\"%d\" id=\"%s\" class=\"game-widget\" >"
						+ "<div class=\"logo\" style=\"background:url(%s?fop=imageView/2/l/60/s/60) no-repeat\"></div>"
						+ "<span class=\"title\">%s</span></div>",
						itemInfo.data.id, itemInfo.uuid, TextUtils.htmlEncode(itemInfo.data.icon), TextUtils.htmlEncode(itemInfo.data.name));
    }

    @Override
    public int getLevel(int type) {
        switch (type) {
            case 2:
            case 3:
            case 5:
            case 6:
                return 1;
            default:
                return super.getLevel(type);
        }
    }

	@Override
	public void onItemAdded(RichEditInfo info) {
		if (TextUtils.isEmpty(info.content)) {
			return;
		}

        // Matches a GAME tag plus digits inside an HTML comment, with optional whitespace at
        // either end.
        String pattern = "<!--\\s*(";
        pattern += getTag();
        pattern += ")[0-9]+\\s*-->";

        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(info.content);

        String newContent = "";
        int lastStart = 0;
        while (m.find()) {
            int start = m.start();
            newContent += info.content.substring(lastStart, start);
            String token = m.group();
            newContent += expandToken(token, info);
            lastStart = start + token.length();
            // A token that ends the content gets an empty paragraph after it, the same one
            // insertImage appends after a new widget.
            if (info.content.length() == m.end()) {
                newContent += "<p><br></p>";
            }
        }
        // Copies the text after the last match, or all of the content when nothing matched.
        if (lastStart < info.content.length()) {
            newContent += info.content.substring(lastStart, info.content.length());
        }
        info.content = newContent;
	}

	@Override
	public void onItemRemoved(RichEditInfo info) {
		if (info == null || info.atGameMappings == null || TextUtils.isEmpty(info.content)) {
			return;
		}
		
		// Position i of atGames gets the mapping whose index is i. Example: id 7 at index 1 and id
		// 3 at index 0 give [game 3, game 7]. A mapping whose index matches no position is left
		// out.
		info.atGames.clear();
        for (int i = 0; i < info.atGameMappings.size(); ++i) {
            for (int j = 0; j < info.atGameMappings.size(); ++j) {
                if (info.atGameMappings.valueAt(j).index == i) {
                	info.atGames.add(info.atGameMappings.valueAt(j).data);
                    break;
                }
            }
        }
		
		// Wrapping the content in a root element lets the fragment be parsed and written back
		// without document wrappers.
		Element doc = Jsoup.parse("<root>" + info.content + "</root>").select("root").first();
    	
    	Elements widgets = doc.select("div.game-widget");
    	for (Element widget : widgets) {
    		int gamdId = Integer.valueOf(widget.attr("name"));
    		RichEditItemInfo<GameEditInfo> itemInfo = info.atGameMappings.get(gamdId);
    		// Widgets without a mapping stay as HTML; the rest become GAME<index> comments that
    		// onItemAdded can expand again.
    		if (itemInfo != null) {
    			Comment comment = new Comment(getTag() + itemInfo.index, getTag());
    			widget.replaceWith(comment);
    		}
    	}
    	
    	info.content = doc.html();
	}

	@Override
	public void onItemMoved(RichEditInfo info) {
		if (info.atGameMappings == null) {
			return;
		}
		
		for (int j = 0; j < info.atGameMappings.size(); j++) {
			info.atGameMappings.valueAt(j).clear();
		}
		
		Element doc = Jsoup.parse("<root>" + info.content + "</root>").select("root").first();
    	
    	Elements widgets = doc.select("div.game-widget");
    	for (Element widget : widgets) {
    		int gamdId = Integer.valueOf(widget.attr("name"));
    		RichEditItemInfo<GameEditInfo> itemInfo = info.atGameMappings.get(gamdId);
    		if (itemInfo != null) {
    			(itemInfo).isExist = true;
    		} else {
    			Logger.error("can't find game:" + gamdId);
    		}
    	}
    	
    	// Numbers follow the mappings' storage order, not the order of widgets in the content.
    	// Example: ids 3, 5, 9 stored in that order, with 5 missing, get 0 and 1.
    	int nextIndex = 0;
    	for (int j = 0; j < info.atGameMappings.size(); j++) {
    		if (info.atGameMappings.valueAt(j).isExist) {
    			// The index is the mapping's position among existing mappings only,
    			// so the numbers run without gaps.
    			info.atGameMappings.valueAt(j).index = nextIndex++;
    		}
        }
	}

	@Override
	public void onItemUpdated(RichEditInfo info) {
		// Recomputes isExist first, so the ids collected next belong exactly to mappings whose
		// widget is gone.
		onItemMoved(info);
		
		// Ids are gathered before any removal so that removals cannot shift the positions valueAt
		// walks.
		ArrayList<Integer> needRemoveIdArray = new ArrayList<Integer>();
		for (int j = 0; j < info.atGameMappings.size(); j++) {
			RichEditItemInfo<GameEditInfo> itemInfo = info.atGameMappings.valueAt(j);
			if (!itemInfo.isExist) {
				needRemoveIdArray.add(((GameEditInfo) itemInfo.data).id);
	        }
        }
		
		for (int id : needRemoveIdArray) {
			info.atGameMappings.remove(id);
		}
	}

	@Override
	public <T> void insertImage(RichEditInfo info, T model, RichEditor editor) {
    	if (model instanceof Game) {
    		Game game = (Game)model;
    		
    		RichEditItemInfo<GameEditInfo> itemInfo = createGameItem(info, game);
	    	String text = toHtml(itemInfo);
            text += "<p><br></p>";
            if (!TextUtils.isEmpty(text)) {
	           editor.insertBlockHtml(itemInfo.uuid, text);
            }
    	}
	}

    /**
     * Builds a fresh GameEditInfo from the game's id, name and icon URI, and registers the item in
     * atGameMappings under the game id.
     */
    public RichEditItemInfo<GameEditInfo> createGameItem(RichEditInfo info, Game game) {
        RichEditItemInfo<GameEditInfo> itemInfo = new RichEditItemInfo<>();
        itemInfo.isExist = true;
        itemInfo.data = new GameEditInfo();
        itemInfo.data.id = game.id;
        itemInfo.data.name = game.getName();
        itemInfo.data.icon = game.GetIconURI();
        (itemInfo).setUuid(getTag(), Integer.toString(game.id));
        info.atGameMappings.put(itemInfo.data.id, itemInfo);
        return itemInfo;
    }
    
    /**
     * Keeps the given GameEditInfo itself as data instead of copying it; expandToken passes
     * atGames entries here.
     */
    public RichEditItemInfo<GameEditInfo> createGameItem(RichEditInfo info, GameEditInfo game) {
        RichEditItemInfo<GameEditInfo> itemInfo = new RichEditItemInfo<>();
        itemInfo.isExist = true;
        itemInfo.data = game;
        (itemInfo).setUuid(getTag(), Integer.toString(game.id));
        info.atGameMappings.put(itemInfo.data.id, itemInfo);
        return itemInfo;
    }
}
