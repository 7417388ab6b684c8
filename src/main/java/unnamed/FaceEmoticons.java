/*
 * Holds a fixed public array of face emoticons, each made with Emoticon.of. Most entries are text
 * strings, some written with Unicode escapes or padded with spaces, and the last is built from an
 * integer code instead of a string.
 */
package unnamed;

public class FaceEmoticons {
    public static final Emoticon[] emoticons = {
            Emoticon.of("ಥ_ಥ"),
            Emoticon.of("→_→"),
            Emoticon.of("←_←"),
            Emoticon.of("(=｀ω´=)"),
            Emoticon.of("(￣∀￣)"),
            Emoticon.of("(ΘωΘ)"),
            Emoticon.of("(￣ˇ￣)"),
            Emoticon.of("（⊙ˍ⊙）"),
            Emoticon.of("(＞д＜)"),
            Emoticon.of("\uff08\u00af\ufe43\u00af\uff09"),
            Emoticon.of("(〒︿〒)"),
            Emoticon.of("\uff08\uffe3\ufe4f\uffe3\uff09"),
            Emoticon.of(" (⊙□⊙) "),
            Emoticon.of("（/ω＼）"),
            Emoticon.of("( ^ω^)"),
            Emoticon.of("(-ω- )"),
            Emoticon.of("(\u03a6\u03c9\u03a6) "),
            Emoticon.of("（￣┬￣；）"),
            Emoticon.of("( ＞ω＜)"),
            Emoticon.of(128281),
    };
}
