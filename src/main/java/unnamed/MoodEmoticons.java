/*
 * Holds a second fixed public array of emoticons in the same form as the face set: text entries
 * passed to Emoticon.of, a few with leading or trailing spaces, ending with an entry built from
 * the same integer code.
 */
package unnamed;

public class MoodEmoticons {
    public static final Emoticon[] emoticons = {
            Emoticon.of("( ′ェ`）"),
            Emoticon.of("（￣Ｑ￣）╯"),
            Emoticon.of("(;¬_¬)"),
            Emoticon.of("(´・ω・`)"),
            Emoticon.of("(╬▔皿▔) "),
            Emoticon.of("╮(╯▽╰)╭"),
            Emoticon.of("(ノ｀Д´)ノ"),
            Emoticon.of("┏(゜ロ゜;)┛"),
            Emoticon.of("(●´ω｀●)"),
            Emoticon.of("(￣ε(#￣)"),
            Emoticon.of(" (/≧▽≦/)"),
            Emoticon.of("o(￣ヘ￣*o)"),
            Emoticon.of("(｡・`ω´･)"),
            Emoticon.of("(｡˘•ε•˘｡)"),
            Emoticon.of("( • ω - )"),
            Emoticon.of(" _(:3 」∠)_"),
            Emoticon.of("(ง •̀_•́)ง"),
            Emoticon.of("( ´◔ ‸◔`)"),
            Emoticon.of("\\(˙<>˙)/"),
            Emoticon.of(128281),
    };
}
