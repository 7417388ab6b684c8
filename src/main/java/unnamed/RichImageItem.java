/*
 * Keeps a rich editor's images in step between the stored form, where each image is a <!-- IMGn
 * --> comment indexing info.images, and the editable HTML with img tags. onItemAdded expands the
 * tokens into img tags and records each image in imageMappings. onItemMoved marks which mapped
 * images still appear and numbers them; onItemUpdated does the same and also drops the missing
 * ones. onItemRemoved turns img tags back into comments and rebuilds info.images in index order,
 * so the numbers it writes come from the last onItemMoved or onItemUpdated call.
 */
package unnamed;

import android.text.TextUtils;

import com.netease.bluebox.data.ImageFile;
import com.netease.bluebox.domain.model.RichEditInfo;
import com.netease.bluebox.richeditor.RichEditor;
import com.netease.bluebox.richeditor.item.RichItemContract.ImageEditInfo;
import com.netease.bluebox.richeditor.item.RichItemContract.RichEditCallback;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Converts <!-- IMGn --> tokens to img tags and back; imageMappings is keyed by the image URL,
 * which must equal the src attribute.
 */
public class RichImageItem extends ImageItemSpec implements RichEditCallback {

    /**
     * Pixel width of an image above which it fills the page instead of getting a scaled width.
     */
    private static int maxWidth = 600;

    String expandToken(String token, RichEditInfo info) {
        // An empty token is returned unchanged; a non-empty one is either expanded or dropped.
        if (!CommonUtils.isEmpty(token)) {
            String upperToken = token.toUpperCase();
            // Compared in upper case, so "img3" is accepted as well as "IMG3".
            if (upperToken.contains(getTag())) {
                // With no images to point at, the token is removed.
                if (CommonUtils.isListEmpty(info.images)) {
                    return "";
                }
            	
                // Only the first digit run is used as an index into info.images; an invalid value
                // drops the token.
                Matcher matcher = Pattern.compile("[0-9]+").matcher(token);
                while (matcher.find()) {
                    try {
                        int index = Integer.parseInt(matcher.group());
                        // The pattern has no sign, so the index is never negative; an index past
                        // the end of the list drops the token.
                        if (index < info.images.size()) {
                            ImageFile image = info.images.get(index);
                            createImageInfo(info, image);
                            return toHtml(image);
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
        return "IMG";
    }

    private ImageEditInfo createImageInfo(RichEditInfo info, ImageFile image) {
    	ImageEditInfo imageEditInfo = new ImageEditInfo();
    	// Starts out as not existing; the next onItemMoved sets it once the img is found in the
    	// content.
    	imageEditInfo.isExist = false;
    	imageEditInfo.data = image;
        info.imageMappings.put(image.getUrl(), imageEditInfo);
        return imageEditInfo;
    }

    // Images wider than maxWidth fill the page; smaller ones are scaled relative to the screen width
    String toHtml(ImageFile image) {
        // Example: maxWidth 600 on a 1080-pixel screen gives "55.56%".
        String width = String.format("%.2f%%", 100.0f * maxWidth / CommonUtils.getScreenWidth());
        // The encoded src must parse back to the same URL as the map key, or the image is not
        // found again later.
        String src = TextUtils.htmlEncode(image.getUrl());
        // The test uses the image's own width, so an image exactly maxWidth wide gets the scaled
        // form.
        return (image.width > maxWidth)
                ? "<img style='display:block;padding:3px;margin:auto;width:100%;height:auto;'  src='" + src + "' />"
                : "<img style='display:block;padding:3px;margin:auto;width:" + width
                + ";height:auto;' " + " src='" + src + "'/>";
    }

    @Override
    public int getLevel(int type) {
        switch (type) {
            case 2:
            case 3:
            case 5:
            case 6:
                // Types 2, 3, 5 and 6 get level 1; every other type is decided by ImageItemSpec.
                return 1;
            default:
                return super.getLevel(type);
        }
    }

    @Override
    public void onItemAdded(RichEditInfo info) {
        // Empty content has no tokens to expand.
        if (TextUtils.isEmpty(info.content)) {
            return;
        }
        
        // Matches comments such as <!-- IMG12 --> with optional spaces; here the tag must be upper
        // case, though expandToken also accepts lower case.
        String text = "<!--\\s*(";
        text += getTag();
        text += ")[0-9]+\\s*-->";

        Pattern r = Pattern.compile(text);
        Matcher m = r.matcher(info.content);

        String newContent = "";
        int lastStart = 0;
        // Copies the text between matches and replaces each match; for example "a<!--IMG0-->b"
        // becomes "a", then the img tag, then "b".
        while (m.find()) {
            int start = m.start();
            newContent += info.content.substring(lastStart, start);
            String token = m.group();
            newContent += expandToken(token, info);
            lastStart = start + token.length();
        }
        // Appends the tail after the last token; with no tokens the content is rebuilt unchanged.
        if (lastStart < info.content.length()) {
            newContent += info.content.substring(lastStart, info.content.length());
        }
        info.content = newContent;
    }

    @Override
    public void onItemRemoved(RichEditInfo info) {
    	// Needs the map and non-empty content; otherwise both the content and the images are left
    	// as they are.
    	if (info == null || info.imageMappings == null || TextUtils.isEmpty(info.content)) {
			return;
		}

        // Cleared first, so the list holds only mapped images in index order; entries left at
        // index -1 never match i and are not added.
        info.images.clear();
        // Rebuilds images ordered by the index onItemMoved assigned.
        for (int i = 0; i < info.imageMappings.size(); ++i) {
            for (Map.Entry<String, ImageEditInfo> entry : info.imageMappings.entrySet()) {
                if (entry.getValue().index == i) {
                	info.images.add(entry.getValue().data);
                    break;
                }
            }
        }
    	
    	// Wrapping in <root> lets a fragment with several top-level nodes be parsed and read back
    	// as one element's inner HTML.
    	Element container = Jsoup.parse("<root>" + info.content + "</root>").select("root").first();
    	Elements widgets = container.select("img");
    	boolean firstHead = true;
    	for (Element widget : widgets) {
    		String url = widget.attr("src");
    		// An image that is not in the map keeps its URL as the comment text instead of an IMG
    		// token.
    		String tag = url;
    		// The lookup is by exact src, so the URL must match the key as it was stored.
    		if (info.imageMappings.containsKey(url)) {
    			tag = getTag() + info.imageMappings.get(url).index;
    			if (firstHead) {
    				firstHead = false;
    				// listImageIndex records the mapping index of the first known image in
    				// document order.
    				info.listImageIndex = info.imageMappings.get(url).index;
    			}
    		}
    		// Each img becomes a comment; for example, a src mapped to index 2 gives <!--IMG2-->.
    		Comment comment = new Comment(tag, "image");
			widget.replaceWith(comment);
    	}
    	
    	// html() returns only the children, so the <root> wrapper is not kept in the content.
    	info.content = container.html();
    }

    @Override
    public void onItemMoved(RichEditInfo info) {
    	// Without a map there is nothing to track.
    	if (info.imageMappings == null) {
			return;
		}
		
    	// Resets presence, index and upload progress for every image before scanning the content
    	// again.
    	for (Map.Entry<String, ImageEditInfo> entry : info.imageMappings.entrySet()) {
        	entry.getValue().isExist = false;
            entry.getValue().index = -1;
            entry.getValue().state = -1;
            entry.getValue().totalBytesSize = 0;
            entry.getValue().bytesUploaded = 0;
        }
		
    	Element container = Jsoup.parse("<root>" + info.content + "</root>").select("root").first();
    	Elements widgets = container.select("img");
    	for (Element widget : widgets) {
    		String url = widget.attr("src");
    		// An img whose src is unknown is left unmarked and gets no index.
    		if (info.imageMappings.containsKey(url)) {
    			info.imageMappings.get(url).isExist = true;
    		} else {
    			Logger.error("can't find " + url);
    		}
    	}
    	
    	// Number the images that are still present, in map iteration order
    	int index = 0;
    	for (Map.Entry<String, ImageEditInfo> entry : info.imageMappings.entrySet()) {
        	if (entry.getValue().isExist) {
        		// Indexes run from 0 to n-1 over the images found; entries not found keep -1.
        		entry.getValue().index = index;
                index++;
            }
        }
    }

    @Override
    public void onItemUpdated(RichEditInfo info) {
    	// onItemMoved sets isExist and index first; this method then also removes what was not
    	// found.
    	onItemMoved(info);
    	ArrayList<String> needRemoveIdArray = new ArrayList<String>();
    	int index = 0;
    	for (Map.Entry<String, ImageEditInfo> entry : info.imageMappings.entrySet()) {
        	if (!entry.getValue().isExist) {
        		needRemoveIdArray.add(entry.getKey());
            } else {
            	// Renumbers the surviving images the same way onItemMoved did, so the indexes stay
            	// the same.
            	entry.getValue().index = index;
            	index++;
            }
        }
    	
        // Keys are removed after the loop, because standard maps do not allow removal while their
        // entrySet is being iterated.
        for (String key : needRemoveIdArray) {
        	info.imageMappings.remove(key);
        }
    }

	@Override
	public <T> void insertImage(RichEditInfo info, T model, RichEditor editor) {
	}
}
