/*
 * Works as a rich-text item spec with the tag GAME. buildRequest turns a token into a GameItemData
 * holding the matching entry of info.atGames. It returns null when the index is missing or out of
 * range, or when the entry is null. getLevel gives type 8 level 1 and leaves other types to
 * RichItemSpec, and resolveUrl returns the html unchanged.
 */
package unnamed;

import com.netease.bluebox.domain.model.RichViewInfo;
import com.netease.bluebox.richeditor.item.RichItemContract;

/**
 * Shows the games mentioned in a post: a &lt;!-- GAMEn --&gt; token becomes a card of the n-th
 * game of the content's atGames; the card loads the game's details itself.
 */
public class GameParser extends RichItemSpec implements RichItemContract.RichViewInfoProvider {

    @Override
    public String getTag() {
        return "GAME";
    }

    @Override
    int getLevel(int type) {
        return type == 8 ? 1 : super.getLevel(type);
    }

    @Override
    public RichItemData.BaseItemData buildRequest(String token, RichViewInfo info) {
        int index = ImageParser.tokenIndex(token, getTag());
        if (index < 0 || info == null || info.atGames == null || index >= info.atGames.size()
                || info.atGames.get(index) == null) {
            return null;
        }
        RichItemData.GameItemData item = new RichItemData.GameItemData();
        item.gameInfo = info.atGames.get(index);
        return item;
    }

    @Override
    public String resolveUrl(String html, RichViewInfo info) {
        return html;
    }
}
