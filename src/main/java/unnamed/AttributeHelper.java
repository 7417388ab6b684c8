/*
 * Reads typed values from a TypedArray only when the parser's current tag actually carries the
 * attribute in the Android namespace, and otherwise returns the caller's default without touching
 * the array. Each getter pairs a name for the parser check with an index into the TypedArray.
 */
package unnamed;

import android.content.res.TypedArray;

import org.xmlpull.v1.XmlPullParser;

public class AttributeHelper {
    /**
     * The parser must sit on a start tag, because XmlPullParser reads attributes only there; any
     * non-null value, even an empty one, counts as present.
     */
    public static boolean hasAttribute(XmlPullParser parser, String attributeName) {
        String attributeValue = parser.getAttributeValue("http://schemas.android.com/apk/res/android", attributeName);
        return attributeValue != null;
    }

    public static float getFloatAttribute(TypedArray a, XmlPullParser parser,
                                          String name, int index, float defaultValue) {
        return hasAttribute(parser, name) ? a.getFloat(index, defaultValue) : defaultValue;
    }

    public static boolean getBooleanAttribute(TypedArray a, XmlPullParser parser,
                                              String name, int index, boolean defaultValue) {
        return hasAttribute(parser, name) ? a.getBoolean(index, defaultValue) : defaultValue;
    }

    public static int getIntAttribute(TypedArray a, XmlPullParser parser,
                                      String name, int index, int defaultValue) {
        return hasAttribute(parser, name) ? a.getInt(index, defaultValue) : defaultValue;
    }

    public static int getColorAttribute(TypedArray a, XmlPullParser parser,
                                        String name, int index, int defaultValue) {
        return hasAttribute(parser, name) ? a.getColor(index, defaultValue) : defaultValue;
    }
}
