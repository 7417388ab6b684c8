/*
 * Turns a game JSON object into a Game by taking the instance GameDataManager holds for its id and
 * overwriting only the fields whose keys are present and non-null, so keys absent from a payload
 * keep whatever that instance already held. Nested objects (pay info, users, packs, videos) go
 * through the ApiService mapper, while screens and posters use the two small holder classes to
 * pick image fields out of each entry. Once every field is applied, initGameState runs and the
 * updated instance is returned.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.data.Game;
import com.netease.bluebox.data.GamePack;
import com.netease.bluebox.data.GamePayExtendInfo;
import com.netease.bluebox.data.GameVideo;
import com.netease.bluebox.data.ImageFile;
import com.netease.bluebox.data.User;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class GameDeserializer extends JsonDeserializer {

    /**
     * Jackson entry point; hands the parser straight to parseGame, so a JSON object with neither
     * gid nor id yields null.
     */
    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        return parseGame(p, ctxt);
    }

    public Game parseGame(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // Reads the whole object as a tree first so keys can be tested and read in any order,
        // including reading "id" twice.
        JsonNode root = p.readValueAsTree();

        // -1 means no id: gid wins over id, and asInt(-1) also gives -1 when the value cannot be
        // read as a number, in which case nothing is fetched and null is returned.
        int gid = -1;
        if (root.hasNonNull("gid")) {
            gid = root.get("gid").asInt(-1);
        } else if (root.hasNonNull("id")) {
            gid = root.get("id").asInt(-1);
        }

        Game game = null;
        if (gid != -1) {
            // Fetched rather than newly built, so every assignment below updates the Game the
            // manager holds for this id, and keys absent from this payload leave its earlier
            // values untouched.
            game = GameDataManager.getInstance().getOrCreateGame(gid);

            if (root.hasNonNull("is_pay_for")) {
                game.isPaidGame = root.get("is_pay_for").asBoolean();
            }

            if (root.hasNonNull("is_authorized")) {
                game.isAuthorizedGame = root.get("is_authorized").asBoolean();
            }

            if (root.hasNonNull("pay_extra")) {
                // Converted with the app-wide ApiService mapper, so the nested object follows that
                // mapper's settings rather than this deserializer's.
                game.payExtendInfo = ApiService.getInstance().mapper.treeToValue(root.get("pay_extra"), GamePayExtendInfo.class);
            }

            if (root.hasNonNull("name_cn")) {
                game.setName(root.get("name_cn").asText());
            }
            if (root.hasNonNull("score")) {
                // Read as double and narrowed to float, so very precise scores lose digits, e.g.
                // 4.123456789 becomes about 4.123457f.
                game.score = (float) root.get("score").asDouble();
            }
            if (root.hasNonNull("developer")) {
                game.developer = root.get("developer").asText();
            }
            if (root.hasNonNull("intro")) {
                game.detail = root.get("intro").asText();
            }
            if (root.hasNonNull("advice")) {
                game.advice = root.get("advice").asText();
            }

            if (root.hasNonNull("is_vertical")) {
                game.isVertical = root.get("is_vertical").asBoolean();
            }

            if (root.hasNonNull("show_rating")) {
                game.isShowRating = root.get("show_rating").asBoolean();
            }

            if (root.hasNonNull("is_hot")) {
                game.isHot = root.get("is_hot").asBoolean();
            }

            if (root.hasNonNull("is_new")) {
                game.isNew = root.get("is_new").asBoolean();
            }

            if (root.hasNonNull("double_credits")) {
                game.is2x = root.get("double_credits").asBoolean();
            }
            if (root.hasNonNull("trible_credits")) {
                game.is3x = root.get("trible_credits").asBoolean();
            }

            if (root.hasNonNull("ios_only")) {
                game.mIsIOS = root.get("ios_only").asBoolean();
            }

            if (root.hasNonNull("download_count")) {
                game.downloadTimes = root.get("download_count").asInt();
            }

            if (root.hasNonNull("short_review")) {
                game.mShortReview = root.get("short_review").asText();
            }

            // Only the nested url is kept; path() never returns null, so a cover object without
            // url yields a missing node instead of throwing.
            if (root.hasNonNull("cover")) {
                game.mImageCover = root.path("cover").path("url").asText();
            }
            if (root.hasNonNull("icon")) {
                game.mImageIcon = root.path("icon").path("url").asText();
            }
            if (root.hasNonNull("awards")) {
                game.awards = root.get("awards").asText();
            }

            if (root.hasNonNull("updated_at")) {
                game.setUpdateAt(root.get("updated_at").asLong());
            }
            // An empty whatsnew string, as judged by CommonUtils.isEmpty, does not overwrite
            // update text already held from an earlier payload.
            if (root.hasNonNull("whatsnew")) {
                String updateInfo = root.get("whatsnew").asText();
                if (! CommonUtils.isEmpty(updateInfo)) {
                    game.updateInfo = updateInfo;
                }
            }

            // Non-array tags are ignored entirely; an array replaces the whole tag list, with each
            // element turned into text.
            if (root.hasNonNull("tags") && root.get("tags").isArray()) {
                ArrayList<String> tags = new ArrayList<>();
                for (JsonNode node : root.get("tags")) {
                    tags.add(node.asText());
                }
                game.setTags(tags);
            }

            if(root.hasNonNull("category")) {
                game.category = root.get("category").asText();
            }

            if (root.hasNonNull("beta_stat")) {
                game.mBetaStatus = root.get("beta_stat").asInt();
            }

            // 测试描述
            if (root.hasNonNull("beta_description")) {
                game.mBetaDescription = root.get("beta_description").asText();
            }

            // 测试名额
            if (root.hasNonNull("quota")) {
                game.mQuota = root.get("quota").asInt();
            }

            // 游戏活动的类型
            if (root.hasNonNull("beta_type")) {
                game.mBetaTypeString = root.get("beta_type").asText();
            }

            // screen images
            if (root.hasNonNull("screens")) {
                // A new list is built on every payload carrying screens, and entries whose raw
                // image is missing are dropped rather than added as null.
                game.mScreens = new ArrayList<ImageFile>();
                for (JsonNode node : root.get("screens")) {
                    ScreenImage screenImage = ApiService.getInstance().mapper.treeToValue(node, ScreenImage.class);
                    if (screenImage != null && screenImage.image != null) {
                        game.mScreens.add(screenImage.image);
                    }
                }
            }

            // 推广字段
            if (root.hasNonNull("brief")) {
                game.hotlist_brief = root.get("brief").asText();
            }

            if (root.hasNonNull("feature")) {
                game.hotlist_feature = root.get("feature").asText();
            }

            if (root.hasNonNull("tag_img")) {
                game.hotlist_tagimg = root.get("tag_img").asText();
            }

            if (root.hasNonNull("bg_img_url")) {
                game.BgImgUrl = root.get("bg_img_url").asText();
            }

            // Seconds since the epoch are scaled to milliseconds and formatted as a day string in
            // the default time zone, e.g. 1500 becomes 1500000 ms; -1, also given when the value
            // is not numeric, skips the field.
            if (root.hasNonNull("publish_time")) {
                long timeStamp = root.get("publish_time").asLong(-1);
                if (timeStamp != -1) {
                    Date date = new Date(timeStamp*1000);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
                    String time = format.format(date);
                    game.hotlist_publist_time = time;
                }
            }

            if (root.hasNonNull("published_at")) {
                // Unlike publish_time above, published_at is stored as the raw number with no unit
                // conversion or formatting.
                game.publish_time =root.get("published_at").asLong();
            }

            if (root.hasNonNull("comment_count")) {
                game.comment_count =root.get("comment_count").asInt(0);
            }

            if (root.hasNonNull("reserve_count")) {
                game.reservationCount = root.get("reserve_count").asInt(0);
            }

            // hot_id comes from "id" whenever present, even if gid was taken from "gid" above, so
            // the two can differ.
            if (root.hasNonNull("id")) {
                game.hot_id =root.get("id").asInt();
            }

            if (root.hasNonNull("posters")) {
                JsonNode jsonNode = root.get("posters");
                // Old poster lists are cleared only when the new array has entries, so an empty
                // posters array keeps the previous images; raw and thumb are added independently,
                // so the two lists can differ in length.
                if(jsonNode.size() > 0){
                    game.mHotImageDetailList.clear();
                    game.mHotImageList.clear();
                }
                for (JsonNode node : jsonNode) {
                    PosterImages posterImages = ApiService.getInstance().mapper.treeToValue(node, PosterImages.class);
                    if (posterImages != null && posterImages.raw != null) {
                        game.mHotImageDetailList.add(posterImages.raw);
                    }
                    if (posterImages != null && posterImages.thumb != null) {
                        game.mHotImageList.add(posterImages.thumb);
                    }
                }
            }

            if (root.hasNonNull("poster")) {
                game.mHotImage = root.get("poster").asText();
            }

            if (root.hasNonNull("referrer")) {
                game.recommendUser = ApiService.getInstance().mapper.treeToValue(root.get("referrer"), User.class);
            }

            if (root.hasNonNull("share")) {
                game.mShareContent = root.get("share").asText();
            }

            // 编辑部推荐
            if (root.hasNonNull("editor")) {
                game.editor = ApiService.getInstance().mapper.treeToValue(root.get("editor"), User.class);
            }
            if (root.hasNonNull("editor_words")) {
                game.editorComment = root.get("editor_words").asText();
            }
            if (root.hasNonNull("published")) {
                game.isPublished = root.get("published").asBoolean();
            }
            if (root.hasNonNull("share_url")) {
                game.shareUrl = root.get("share_url").asText();
            }
            if (root.hasNonNull("rating")) {
                // The map is created once and reused; all five keys are rewritten each time with a
                // missing rateN stored as 0, e.g. {"rate1":3,"average":4.5} gives {1=3, 2=0, 3=0,
                // 4=0, 5=0} and average 4.5.
                if (game.ratingMap == null) {
                    game.ratingMap = new HashMap<>();
                }
                JsonNode rateIten = root.get("rating");
                int rate1 = rateIten.hasNonNull("rate1") ? rateIten.get("rate1").asInt() : 0;
                int rate2 = rateIten.hasNonNull("rate2") ? rateIten.get("rate2").asInt() : 0;
                int rate3 = rateIten.hasNonNull("rate3") ? rateIten.get("rate3").asInt() : 0;
                int rate4 = rateIten.hasNonNull("rate4") ? rateIten.get("rate4").asInt() : 0;
                int rate5 = rateIten.hasNonNull("rate5") ? rateIten.get("rate5").asInt() : 0;

                game.ratingMap.put(1, rate1);
                game.ratingMap.put(2, rate2);
                game.ratingMap.put(3, rate3);
                game.ratingMap.put(4, rate4);
                game.ratingMap.put(5, rate5);

                game.ratingAvarage = rateIten.hasNonNull("average") ? rateIten.get("average").floatValue() : 0;
            }

            if (root.hasNonNull("packs") && root.get("packs").isArray()) {
                // A TreeMap keyed by mPriority keeps packs sorted by ascending priority; for a
                // repeated priority only the first pack in the array is kept.
                game.mPacks = new TreeMap<>();
                for (JsonNode node : root.get("packs")) {
                    GamePack gamePack = ApiService.getInstance().mapper.treeToValue(node, GamePack.class);
                    if (gamePack != null && !game.mPacks.containsKey(gamePack.mPriority)) {
                        game.mPacks.put(gamePack.mPriority, gamePack);
                    }
                }
                // firstEntry holds the lowest priority value, so priorities 2, 1, 1 make the first
                // pack with priority 1 the default.
                if (game.mPacks.size() > 0) {
                    Map.Entry<Integer, GamePack> entry = game.mPacks.firstEntry();
                    game.m_defaultPack = entry.getValue();
                } else if (game.isPublished && !game.mIsIOS && game.mBetaStatus == 0) {
                    EventTracker.getInstance().trackPackage(game.id, ActionCodes.ACTION_SORT, "未找到安装包");
                }
            }

            // videos
            if (root.hasNonNull("video")) {
                // Every entry converted by the mapper is added as returned, and the list replaces
                // any earlier one.
                game.mVideos = new ArrayList<GameVideo>();
                for (JsonNode node : root.get("video")) {
                    GameVideo gameVideo = ApiService.getInstance().mapper.treeToValue(node, GameVideo.class);
                    game.mVideos.add(gameVideo);
                }
            }

            // Runs last so it sees every field applied above.
            game.initGameState();
        }

        return game;
    }

    /**
     * Holder for a screens entry: only its raw key is bound, unknown keys are ignored, and the
     * no-arg constructor lets the mapper build it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class ScreenImage {
        @JsonProperty("raw")
        public ImageFile image;

        public ScreenImage() {}
    }

    /**
     * Holder for a posters entry binding the full-size raw image and the thumb image; other keys
     * are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class PosterImages {
        @JsonProperty("raw")
        public ImageFile raw;
        @JsonProperty("thumb")
        public ImageFile thumb;

        public PosterImages() {}
    }
}
