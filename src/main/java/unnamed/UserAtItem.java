/*
 * Converts user mentions between numbered comment tokens such as <!--USER0--> in stored content
 * and at-user links in the editor, keeping info.atUsers and info.atUserMappings (items keyed by
 * user id) in step. onItemAdded expands tokens by their position in atUsers. onItemMoved renumbers
 * the mappings whose link is still present, and onItemUpdated drops the others. onItemRemoved
 * rebuilds atUsers from those numbers and turns links back into tokens.
 */
package unnamed;

import android.text.TextUtils;

import com.netease.bluebox.data.UserBase;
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

public class UserAtItem extends ImageItemSpec implements RichEditCallback {

    /**
     * Example: USER0 with an empty atUsers gives an empty string, as does any non-empty token
     * without a usable index; only an empty token is returned as it is.
     */
    String expandToken(String token, RichEditInfo info) {
        if (!CommonUtils.isEmpty(token)) {
            String upperToken = token.toUpperCase();
            if (upperToken.contains(getTag())) {
                if (CommonUtils.isListEmpty(info.atUsers)) {
                    return "";
                }
            	
                // The break limits this to the first number, and parse failures are swallowed, so
                // they also end in an empty string.
                Matcher matcher = Pattern.compile("[0-9]+").matcher(token);
                while (matcher.find()) {
                    try {
                        int index = Integer.parseInt(matcher.group());
                        if (index < info.atUsers.size()) {
                            // Creating the item registers the user under its id, so onItemMoved
                            // and onItemRemoved can find the link later.
                            RichEditItemInfo<UserBase> itemInfo = createUserItem(info, info.atUsers.get(index));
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
        return "USER";
    }

    String toHtml(RichEditItemInfo<UserBase> itemInfo) {
        // The user id in name is parsed back with Integer.valueOf when converting to tokens; the
        // trailing &nbsp; separates the mention from the text after it.
        return String.format("<a href=\"javascript:void(0)\" class=\"at-user\" " +
                        " name=\"%d\" id=\"%s\">@%s</a>&nbsp;",
                itemInfo.data.id, itemInfo.uuid, TextUtils.htmlEncode(itemInfo.data.nickname));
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
		
		// Matches comments in the style of <!--USER12-->, with whitespace allowed after the
		// opening marker and before the closing one.
		String text = "<!--\\s*(";
        text += getTag();
        text += ")[0-9]+\\s*-->";

        Pattern r = Pattern.compile(text);
        Matcher m = r.matcher(info.content);

        String newContent = "";
        int lastStart = 0;
        // No empty paragraph is appended when a token ends the content, unlike the game expansion.
        while (m.find()) {
            int start = m.start();
            newContent += info.content.substring(lastStart, start);
            String token = m.group();
            newContent += expandToken(token, info);
            lastStart = start + token.length();
        }
        if (lastStart < info.content.length()) {
            newContent += info.content.substring(lastStart, info.content.length());
        }
        info.content = newContent;
	}

	@Override
	public void onItemRemoved(RichEditInfo info) {
		if (info == null || info.atUserMappings == null || TextUtils.isEmpty(info.content)) {
			return;
		}
		
		// Rebuilds atUsers so that entry i is the user whose mapping index is i, matching the
		// numbers written into the comments below.
		info.atUsers.clear();
        for (int i = 0; i < info.atUserMappings.size(); ++i) {
            for (int j = 0; j < info.atUserMappings.size(); ++j) {
                if (info.atUserMappings.valueAt(j).index == i) {
                    info.atUsers.add(info.atUserMappings.valueAt(j).data);
                    break;
                }
            }
        }
		
    	Element container = Jsoup.parse("<root>" + info.content + "</root>").select("root").first();
    	// Selects any element with the at-user class, not only the anchors that toHtml produces.
    	Elements widgets = container.select(".at-user");
    	Logger.debug("html:" + info.content + " size:" + widgets.size());
    	for (Element widget : widgets) {
    		// name holds the user id; a non-numeric value throws NumberFormatException and stops
    		// the conversion.
    		int userId = Integer.valueOf(widget.attr("name"));
    		RichEditItemInfo<UserBase> itemInfo = info.atUserMappings.get(userId);
    		// Mapped links become USER<index> comments, while unknown ids keep their HTML.
    		if (itemInfo != null) {
    			Comment comment = new Comment(getTag() + itemInfo.index, getTag());
    			widget.replaceWith(comment);
    		}
    	}
    	
    	info.content = container.html();
	}

	@Override
	public void onItemMoved(RichEditInfo info) {
		if (info.atUserMappings == null) {
			return;
		}
		
		for (int j = 0; j < info.atUserMappings.size(); j++) {
			info.atUserMappings.valueAt(j).clear();
		}
		
    	Element container = Jsoup.parse("<root>" + info.content + "</root>").select("root").first();
    	Elements widgets = container.select(".at-user");
    	Logger.debug("html:" + info.content + " size:" + widgets.size());
    	for (Element widget : widgets) {
    		int userId = Integer.valueOf(widget.attr("name"));
    		RichEditItemInfo<UserBase> itemInfo = info.atUserMappings.get(userId);
    		if (itemInfo != null) {
    			(itemInfo).isExist = true;
    		} else {
    			Logger.error("can't find user:" + userId);
    		}
    	}
    	
    	int index = 0;
    	// Example: mappings stored as ids 4, 8, 2, with 8 missing from the content, get indexes 0
    	// and 1 for 4 and 2.
    	for (int j = 0; j < info.atUserMappings.size(); j++) {
    		if (info.atUserMappings.valueAt(j).isExist) {
    			// The index counts only users still in the content, so it has no gaps.
    			info.atUserMappings.valueAt(j).index = index++;
    		}
        }
	}

	@Override
	public void onItemUpdated(RichEditInfo info) {
		// onItemMoved refreshes isExist first, so the loop below sees only links that are present
		// now.
		onItemMoved(info);
		
		// Ids are removed after the scan, so deleting never disturbs the valueAt positions being
		// read.
		ArrayList<Integer> needRemoveIdArray = new ArrayList<Integer>();
		for (int j = 0; j < info.atUserMappings.size(); j++) {
			RichEditItemInfo<UserBase> itemInfo = info.atUserMappings.valueAt(j);
			if (!itemInfo.isExist) {
				needRemoveIdArray.add((info.atUserMappings.valueAt(j)).data.id);
	        }
        }
		
		for (int id : needRemoveIdArray) {
			info.atUserMappings.remove(id);
		}
	}

	@Override
	public <T> void insertImage(RichEditInfo info, T model, RichEditor editor) {
    	// Only UserBase models are handled, and anything else is ignored.
    	if (model instanceof UserBase) {
    		UserBase userBase = (UserBase)model;
    		RichEditItemInfo<UserBase> itemInfo = createUserItem(info, userBase);
	    	String text = toHtml(itemInfo);
	    	
	        // The mention is inserted as inline HTML tagged with the item's uuid, without the
	        // trailing paragraph that games get.
	        if (!TextUtils.isEmpty(text)) {
	           editor.insertInlineHtml(itemInfo.uuid, text);
	        }
    	}
	}

    /**
     * Copies only id and nickname into a new UserBase, so other fields of the passed user are not
     * kept, then registers the item under the user id.
     */
    private RichEditItemInfo<UserBase> createUserItem(RichEditInfo info, UserBase userBase) {
        RichEditItemInfo<UserBase> itemInfo = new RichEditItemInfo<>();
        itemInfo.isExist = true;
        itemInfo.data = new UserBase();
        (itemInfo).data.id = userBase.id;
        (itemInfo).data.nickname = userBase.nickname;
        (itemInfo).setUuid(getTag(), Integer.toString(userBase.id));
        info.atUserMappings.put(itemInfo.data.id, itemInfo);
        return itemInfo;
    }
}
