package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The tags, and the attributes of each tag, that HtmlCleaner keeps in rich text. It starts
 * empty: a tag not added is dropped (its text is kept), an attribute not added to its tag is
 * dropped.
 */
public class HtmlWhitelist {
    private final Set<String> tags = new HashSet<>();
    private final Map<String, Set<String>> attributes = new HashMap<>();

    public static HtmlWhitelist create() {
        return new HtmlWhitelist();
    }

    public HtmlWhitelist addTags(String... tagNames) {
        for (String tag : tagNames) {
            tags.add(tag.toLowerCase(Locale.ENGLISH));
        }
        return this;
    }

    /**
     * Also allows the tag itself.
     */
    public HtmlWhitelist addAttributes(String tag, String... attributeNames) {
        String t = tag.toLowerCase(Locale.ENGLISH);
        tags.add(t);
        Set<String> set = attributes.get(t);
        if (set == null) {
            set = new HashSet<>();
            attributes.put(t, set);
        }
        for (String attribute : attributeNames) {
            set.add(attribute.toLowerCase(Locale.ENGLISH));
        }
        return this;
    }

    public boolean isSafeTag(String tag) {
        return tags.contains(tag.toLowerCase(Locale.ENGLISH));
    }

    public boolean isSafeAttribute(String tag, String attribute) {
        Set<String> set = attributes.get(tag.toLowerCase(Locale.ENGLISH));
        return set != null && set.contains(attribute.toLowerCase(Locale.ENGLISH));
    }
}
