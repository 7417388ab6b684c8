/*
 * Converts rich-editor HTML between its editable form and its stored form, and inserts images into
 * the editor. In editable content, images are img tags whose URLs are tracked in
 * RichEditInfo.imageMappings. refreshImageMappings prunes and numbers those mappings;
 * encodeImageTokens then turns each img into an IMG<index> comment and orders data.images by
 * index. decodeImageTokens, through splitContentByImages, turns those comments back into styled
 * img tags. The whitelist factories and cleanHtml reduce markup to allowed tags, and the remaining
 * helpers add or remove images in both the mappings and the HTML.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.netease.bluebox.data.ImageFile;
import com.netease.bluebox.data.UserBase;
import com.netease.bluebox.domain.model.RichEditInfo;
import com.netease.bluebox.richeditor.RichEditor;
import com.netease.bluebox.richeditor.item.RichItemContract;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RichTextUtils {

    /**
     * Pixel-width threshold: wider images fill the full width, and narrower ones get the
     * percentage 100 * 600 / screen width, e.g. 55.56% on a 1080-pixel screen.
     */
    private static int maxImageWidth = 600;
    /**
     * Subtracted twice from the screen width when computing the offset of rotated images.
     */
    private static int imagePadding = 20;

    public static String stripNewlines(String s) {
        // Null or empty input yields ""; only "\n" is removed, and surrounding whitespace is then
        // trimmed.
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        return s.replace("\n", "").trim();
    }

    /**
     * Allows only br, b and strike; createParagraphWhitelist adds p, and createFullWhitelist adds
     * headings, italics, quotes, rules and links.
     */
    public static HtmlWhitelist createSimpleWhitelist() {
        HtmlWhitelist whitelist = HtmlWhitelist.create();
        whitelist.addTags("br");
        whitelist.addTags("b");
        whitelist.addTags("strike");
        return whitelist;
    }

    public static HtmlWhitelist createParagraphWhitelist() {
        HtmlWhitelist whitelist = HtmlWhitelist.create();
        whitelist.addTags("br");
        whitelist.addTags("b");
        whitelist.addTags("p");
        whitelist.addTags("strike");
        return whitelist;
    }

    public static HtmlWhitelist createFullWhitelist() {
        HtmlWhitelist whitelist = HtmlWhitelist.create();
        whitelist.addTags("br");
        whitelist.addTags("b");
        whitelist.addTags("hr");
        whitelist.addTags("h1");
        whitelist.addTags("h2");
        whitelist.addTags("i");
        whitelist.addTags("p");
        whitelist.addTags("blockquote");
        whitelist.addTags("strike");
        // Links are the only tag that keeps attributes, and only href and title.
        whitelist.addTags("a").addAttributes("a", "href", "title");
        return whitelist;
    }

    public static String cleanHtml(String content, HtmlWhitelist whitelist, boolean removeLeadAndTail) {
        content = stripNewlines(content);
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        // Empty paragraphs are dropped before cleaning, e.g. "<p> </p>abc" becomes "abc".
        content = content.replaceAll("<(p|P)>\\s*</(p|P)>", "");
        // A br directly before a closing p tag is kept while that closing tag is dropped, e.g.
        // "x<br></p>" becomes "x<br>".
        content = content.replaceAll("<br>\\s*</(p|P)>", "<br>");
        content = stripNewlines(content);
        HtmlCleaner cleaner = new HtmlCleaner(whitelist);
        // The cleaner removes markup the whitelist does not allow; the body's inner HTML becomes
        // the new content.
        content = cleaner.clean(content, false).body().html();
        if (removeLeadAndTail) {
            // Leading and trailing runs of br, &nbsp; and whitespace are trimmed only at the ends;
            // those inside the content are kept.
            Pattern pattern = Pattern.compile("^(?:<br>|&nbsp;|\\s)+");
            content = pattern.matcher(content).replaceAll("").trim();
            pattern = Pattern.compile("(?:<br>|&nbsp;|\\s)+$");
            content = pattern.matcher(content).replaceAll("").trim();
        }
        // Any newlines in the serialized output are removed again before returning.
        return stripNewlines(content);
    }

    public static void encodeImageTokens(RichEditInfo data) {
        // Nothing changes when there are no mappings or no content; otherwise data.images is
        // rebuilt from scratch.
        if (data.imageMappings == null || TextUtils.isEmpty(data.content)) {
            return;
        }
        data.images.clear();
        // Collects images in index order 0..size-1. A mapping with index -1 or an index out of
        // range is left out, and when two share an index only the first found is used, so indices
        // should come from refreshImageMappings.
        for (int i = 0; i < data.imageMappings.size(); i++) {
            for (Map.Entry<String, RichItemContract.ImageEditInfo> entry : data.imageMappings.entrySet()) {
                if (entry.getValue().index == i) {
                    data.images.add(entry.getValue().data);
                    break;
                }
            }
        }
        String prefix = "<root>";
        String suffix = "</root>";
        Element root = Jsoup.parse(prefix + data.content + suffix).select("root").first();
        boolean first = true;
        // each known image becomes an IMG<index> comment placeholder
        for (Element e : root.select("img")) {
            String url = e.attr("src");
            // An img that is not in the mappings still becomes a comment, holding its src instead
            // of a token; a mapped image with index 2 becomes <!--IMG2-->.
            if (data.imageMappings.containsKey(url)) {
                url = "IMG" + data.imageMappings.get(url).index;
                // listImageIndex is the index of the first mapped image in document order.
                if (first) {
                    data.listImageIndex = data.imageMappings.get(e.attr("src")).index;
                    first = false;
                }
            }
            e.replaceWith(new Comment(url, "image"));
        }
        // The inner HTML of the root wrapper becomes the stored content.
        data.content = root.html();
    }

    public static void refreshImageMappings(RichEditInfo data) {
        if (data.imageMappings != null) {
            // Every mapping, including its upload progress, is reset before marking which ones
            // still appear in the content.
            for (Map.Entry<String, RichItemContract.ImageEditInfo> entry : data.imageMappings.entrySet()) {
                entry.getValue().isExist = false;
                entry.getValue().index = -1;
                entry.getValue().state = -1;
                entry.getValue().totalBytesSize = 0;
                entry.getValue().bytesUploaded = 0;
            }
            String prefix = "<root>";
            String suffix = "</root>";
            Element root = Jsoup.parse(prefix + data.content + suffix).select("root").first();
            for (Element e : root.select("img")) {
                String url = e.attr("src");
                if (data.imageMappings.containsKey(url)) {
                    data.imageMappings.get(url).isExist = true;
                } else {
                    Logger.error("can't find " + url);
                }
            }
            Logger.dump(data.imageMappings);
            // Surviving mappings are numbered 0, 1, 2 in the map's iteration order, e.g. mappings
            // A, B, C with only A and C in the content give A index 0 and C index 1, and B is
            // removed.
            int index = 0;
            ArrayList<String> removeList = new ArrayList<>();
            for (Map.Entry<String, RichItemContract.ImageEditInfo> entry : data.imageMappings.entrySet()) {
                if (!entry.getValue().isExist) {
                    removeList.add(entry.getKey());
                } else {
                    entry.getValue().index = index;
                    index++;
                }

            }
            // Removal happens after the loop so the map is not modified while it is being
            // iterated.
            for (String key : removeList) {
                data.imageMappings.remove(key);
            }
        }
    }

    public static void decodeImageTokens(RichEditInfo data) {
        // Skipped when there are no mappings or no content; otherwise both content and mappings
        // are rebuilt from the segments.
        if (data.imageMappings == null || CommonUtils.isEmpty(data.content))
            return;
        List<ContentSegment> result = splitContentByImages(data.content, data.images, data.atUsers);
        data.content = "";
        data.imageMappings.clear();
        for (ContentSegment m : result) {
            // Each image segment adds its generated img tag to the content and a fresh mapping
            // keyed by the image's URL, so img src values match the mapping keys.
            data.content += m.text;
            if (m.image != null) {
                RichItemContract.ImageEditInfo info = new RichItemContract.ImageEditInfo();
                info.data = m.image;
                data.imageMappings.put(m.image.getUrl(),info);
            }
        }
    }
    public static List<ContentSegment> splitContentByImages(String content, List<ImageFile> images, List<UserBase> atUsers) {
        List<ContentSegment> result = new ArrayList<>();
        if (!CommonUtils.isEmpty(content)) {
            // Matches tokens such as <!--IMG0--> or <!-- APP3 -->. Text between tokens becomes
            // text segments, and a token with no resolvable image is dropped from the output
            // entirely.
            Pattern p = Pattern.compile("<!--\\s*(IMG|APP)[0-9]+\\s*-->");
            Matcher m = p.matcher(content);
            int startPos = 0;
            while (m.find()) {
                int pos = m.start();
                String text = content.substring(startPos, pos);
                if (!CommonUtils.isEmpty(text)) {
                    ContentSegment seg = new ContentSegment();
                    seg.text = text;
                    result.add(seg);
                }
                String match = m.group();
                ContentSegment seg = buildImageSegment(match, images, atUsers);
                if (seg != null)
                    result.add(seg);
                // Scanning resumes after the token, e.g. "a<!--IMG0-->b" with one image yields
                // text "a", the image segment, then text "b".
                startPos = pos + match.length();
            }
            int len = content.length();
            // Adds the text after the last token, or the whole content when no token matched.
            if (startPos < len) {
                String s = content.substring(startPos, len);
                ContentSegment m2 = new ContentSegment();
                m2.text = s;
                result.add(m2);
            }
            Logger.dump(result);
        }
        return result;
    }

    private static ContentSegment buildImageSegment(String match, List<ImageFile> images, List<UserBase> atUsers) {
        if (CommonUtils.isEmpty(match))
            return null;
        // Only IMG tokens are resolved; APP tokens, and IMG tokens when the image list is empty,
        // return null.
        if (match.toLowerCase(Locale.ROOT).contains("img")) {
            if (CommonUtils.isListEmpty(images))
                return null;
            // Percentage width for images not wider than maxImageWidth, e.g. 100 * 600 / 1440 =
            // 41.67% on a 1440-pixel screen.
            String width = String.format("%.2f%%", 100f * maxImageWidth / CommonUtils.getScreenWidth());
            Pattern p = Pattern.compile("[0-9]+");
            Matcher m = p.matcher(match);
            // The first digit run is the index into images. An index beyond the list returns null,
            // and a parse failure, such as a digit run too large for int, is caught and also
            // returns null.
            if (m.find()) {
                try {
                    int idx = Integer.parseInt(m.group());
                    if (idx < images.size()) {
                        ContentSegment seg = new ContentSegment();
                        seg.image = images.get(idx);
                        seg.imageIndex = idx;
                        // The URL is HTML-encoded for the single-quoted src attribute; a null URL
                        // yields an empty src.
                        String src = TextUtils.htmlEncode(seg.image.getUrl() == null ? "" : seg.image.getUrl());
                        // Images wider than maxImageWidth pixels fill 100% of the width; narrower
                        // ones use the percentage above.
                        if (seg.image.width > maxImageWidth)
                            seg.text = "<img style='display:block;padding:3px;margin:auto;width:100%;height:auto;'  src='" + src + "' />";
                        else
                            seg.text = "<img style='display:block;padding:3px;margin:auto;width:" + width + ";height:auto;'  src='" + src + "'/>";
                        return seg;
                    }
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    public static void insertLocalImageFile(RichEditInfo info, RichEditor editor,String url, String imagePath) {
        File f = new File(imagePath);
        // Does nothing when the file is missing; the caller's url, not the file path, becomes both
        // the mapping key and the editor source.
        if (f.exists()) {
            int degree = ImageHelper.readExifRotation(imagePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the bounds are decoded, so outWidth and outHeight are filled without loading
            // any pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            ImageFile img = new ImageFile();
            img.url = url;
            // For 90 and 270 the width and height are swapped to the displayed orientation, e.g. a
            // 4000x3000 file rotated 90 is stored as 3000 wide and 4000 high.
            switch (degree) {
                case 90:
                case 270:
                    img.height = options.outWidth;
                    img.width = options.outHeight;
                    break;
                case 0:
                case 180:
                default:
                    img.width = options.outWidth;
                    img.height = options.outHeight;
                    break;
            }
            RichItemContract.ImageEditInfo imageEditInfo = new RichItemContract.ImageEditInfo();
            imageEditInfo.data = img;
            imageEditInfo.degree = degree;
            // Index -1 and isExist false until refreshImageMappings finds the image in the
            // content.
            imageEditInfo.index = -1;
            imageEditInfo.path = imagePath;
            imageEditInfo.isExist = false;
            info.imageMappings.put(url,imageEditInfo);
            // The editor receives the unswapped file dimensions together with the rotation.
            RichTextUtils.insertImageIntoEditor(editor, url, degree, options.outWidth, options.outHeight);
        }
    }
    public static String removeImageFromHtml(String html, String imageUrl) {
        String prefix = "<root>";
        String suffix = "</root>";
        // Removes every img whose src equals imageUrl; imageUrl must not be null, because equals
        // is called on it.
        Element root = Jsoup.parse(prefix + html + suffix).select("root").first();
        for (Element e : root.select("img")) {
            if (imageUrl.equals(e.attr("src"))) {
                e.remove();
            }
        }
        return stripNewlines(root.html());
    }

    public static void removeImages(RichEditInfo info, Set<String> imageUrls){
        // Removes both the mapping entries and every img tag with those src values, then writes
        // the result back to info.content without newlines.
        for(String url: imageUrls){
            info.imageMappings.remove(url);
        }

        String prefix = "<root>";
        String suffix = "</root>";
        Element root = Jsoup.parse(prefix + info.content + suffix).select("root").first();
        for (Element e : root.select("img")) {
            if (imageUrls.contains(e.attr("src"))) {
                e.remove();
            }
        }
        info.content = stripNewlines(root.html());
    }
    public static void putImageMapping(RichEditInfo info,String localPath, ImageFile data){
        // Registers an image under localPath without touching the HTML; index -1 and isExist false
        // leave it unnumbered until refreshImageMappings runs.
        RichItemContract.ImageEditInfo editInfo = new RichItemContract.ImageEditInfo();
        editInfo.data = data;
        editInfo.index = -1;
        editInfo.isExist = false;
        info.imageMappings.put(localPath,editInfo);
    }
    public static void insertImageIntoEditor(RichEditor editor,String imagePath, int degree, int width, int height) {
        Uri uri = Uri.parse(imagePath);
        // Uses the same percentage width as buildImageSegment.
        String widthWeb = String.format("%.2f%%", 100f * maxImageWidth / CommonUtils.getScreenWidth());
        switch (degree) {
            case 90:
            case 270:
                // offset for an image shown rotated by 90 or 270 degrees
                float width_image = (CommonUtils.getScreenWidth() / Resources.getSystem().getDisplayMetrics().density - imagePadding * 2F)
                        * (width - height) / (width * 2F);
                // The offset is (screen width / density - 40) * (width - height) / (2 * width),
                // e.g. a 1080-pixel screen at density 3 with a 4000x3000 image gives 320 * 1000 /
                // 8000 = 40.00px.
                String width_image_s = String.format("%.2fpx",width_image);
                // A rotated image is displayed with its height across, so the height is what is
                // compared with maxImageWidth.
                if (height > maxImageWidth)
                    editor.insertRotatedImage(imagePath, "image", "100%", "auto",width_image_s,degree);
                else
                    editor.insertRotatedImage(imagePath, "image", widthWeb, "auto",width_image_s,degree);
                break;
            case 0:
            case 180:
            default:
                // Unrotated images compare their own width; an image wider than maxImageWidth
                // fills 100%.
                if (width > maxImageWidth)
                    editor.insertImage(imagePath, "image", "100%", "auto");
                else
                    editor.insertImage(imagePath, "image", widthWeb, "auto");
                break;
        }
    }
    /**
     * One piece of content from splitContentByImages: either plain text, or an image with its
     * generated img tag held in text.
     */
    public static class ContentSegment {

        public String text;
        public ImageFile image;
        /**
         * Index into the images list for image segments; -1 for text segments.
         */
        public int imageIndex = -1;
        public int position = -1;

    }
}
