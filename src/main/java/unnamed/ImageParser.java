package unnamed;

import com.netease.bluebox.domain.model.RichViewInfo;
import com.netease.bluebox.richeditor.item.RichItemContract;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the pictures of a post or comment: a &lt;!-- IMGn --&gt; token becomes the n-th image of
 * the content's images. A token whose image is missing shows nothing.
 */
public class ImageParser extends RichItemSpec implements RichItemContract.RichViewInfoProvider {

    @Override
    public String getTag() {
        return "IMG";
    }

    @Override
    int getLevel(int type) {
        return type == 8 ? 1 : super.getLevel(type);
    }

    /**
     * The number of a token such as "&lt;!-- IMG3 --&gt;" (3), or -1 when the token is not of the
     * tag or has no number.
     */
    static int tokenIndex(String token, String tag) {
        if (token == null || !token.toUpperCase().contains(tag)) {
            return -1;
        }
        Matcher matcher = Pattern.compile("[0-9]+").matcher(token);
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    @Override
    public RichItemData.BaseItemData buildRequest(String token, RichViewInfo info) {
        int index = tokenIndex(token, getTag());
        if (index < 0 || info == null || info.images == null || index >= info.images.size()) {
            return null;
        }
        RichItemData.ImageItemData item = new RichItemData.ImageItemData();
        item.image = info.images.get(index);
        return item.image == null ? null : item;
    }

    @Override
    public String resolveUrl(String html, RichViewInfo info) {
        return html;
    }
}
