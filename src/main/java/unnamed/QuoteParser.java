/*
 * Describes the blockquote element for the rich view: an inline item labelled "blockquote" that
 * matches only its exact opening tag. It builds no request and returns HTML unchanged, so quotes
 * need no upload and no URL rewrite.
 */
package unnamed;

import com.netease.bluebox.domain.model.RichViewInfo;
import com.netease.bluebox.richeditor.item.RichItemContract;

/**
 * Shows quotes: the text inside &lt;blockquote&gt; becomes a quote element (type 1 of the rich
 * view's tags).
 */
public class QuoteParser extends RichItemSpec implements RichItemContract.RichViewInfoProvider {

    @Override
    public boolean isInline() {
        return true;
    }

    @Override
    public String getLabel() {
        return "blockquote";
    }

    @Override
    int getLevel(int type) {
        return type == 8 ? 1 : super.getLevel(type);
    }

    /**
     * @param id the tag as written, such as "&lt;blockquote&gt;"
     */
    @Override
    public int findIndex(String id) {
        // Case is ignored, so "<BLOCKQUOTE>" matches; a tag with attributes, or a closing tag,
        // gives -1.
        return ("<" + getLabel() + ">").equalsIgnoreCase(id) ? 1 : -1;
    }

    @Override
    public RichItemData.BaseItemData buildRequest(String token, RichViewInfo info) {
        return null;
    }

    @Override
    public String resolveUrl(String html, RichViewInfo info) {
        return html;
    }
}
