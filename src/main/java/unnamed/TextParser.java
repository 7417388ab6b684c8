/*
 * Rewrites user-mention tokens in rich text HTML by regex: each token's number is looked up in the
 * RichViewInfo's atUsers list, and an HTML-escaped "@nickname" followed by a non-breaking space is
 * spliced in its place.
 */
package unnamed;

import android.text.TextUtils;

import com.netease.bluebox.data.UserBase;
import com.netease.bluebox.domain.model.RichViewInfo;
import com.netease.bluebox.richeditor.item.RichItemContract;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prepares the text of a post or comment before it is split into elements: each
 * &lt;!-- USERn --&gt; token becomes "@nickname" of the n-th user of the content's atUsers, in
 * the text where it stands. A token whose user is missing is removed.
 */
public class TextParser extends RichItemSpec implements RichItemContract.RichViewInfoProvider {
    private static final Pattern USER_TOKEN = Pattern.compile("<!--\\s*USER([0-9]+)\\s*-->");

    @Override
    int getLevel(int type) {
        return type == 7 ? 2 : super.getLevel(type);
    }

    @Override
    public RichItemData.BaseItemData buildRequest(String token, RichViewInfo info) {
        return null;
    }

    @Override
    public String resolveUrl(String html, RichViewInfo info) {
        if (TextUtils.isEmpty(html)) {
            return html;
        }
        Matcher matcher = USER_TOKEN.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String mention = "";
            int index = -1;
            try {
                // A digit run too long for an int throws here, so index stays -1 and the token is
                // dropped.
                index = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
            }
            // Example: with atUsers [A, B] and B's nickname "Bob", "hi <!--USER1-->" becomes "hi
            // @Bob&nbsp;". USER2, a null user or an empty nickname leave mention empty, so the
            // token is removed.
            if (info != null && info.atUsers != null && index >= 0 && index < info.atUsers.size()) {
                UserBase user = info.atUsers.get(index);
                if (user != null && !TextUtils.isEmpty(user.nickname)) {
                    mention = "@" + TextUtils.htmlEncode(user.nickname) + "&nbsp;";
                }
            }
            // quoteReplacement keeps a "$" or "\" in a nickname from being read as a group
            // reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(mention));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
