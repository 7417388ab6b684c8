/*
 * Holds the text of one emoticon as a value that cannot change after it is made, can be sent
 * through a Parcel and is compared by its text.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the emoticon keyboards: the text it types (a kaomoji or an emoji character).
 * The code point 0x1F519 (BACK arrow) stands for the keyboards' delete key.
 */
public class Emoticon implements Parcelable {

    private final String code;

    /**
     * The constructor is private, so entries are made only through the of factories or the
     * CREATOR.
     */
    private Emoticon(String code) {
        this.code = code;
    }

    public static Emoticon of(String text) {
        return new Emoticon(text);
    }

    public static Emoticon of(int codePoint) {
        return new Emoticon(codePointToString(codePoint));
    }

    public static String codePointToString(int codePoint) {
        // Character.toChars yields two chars (a surrogate pair) for code points above 0xFFFF, so
        // the resulting string can be two chars long.
        return new String(Character.toChars(codePoint));
    }

    public String getCode() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the code is written, matching the single readString in createFromParcel.
        dest.writeString(code);
    }

    public static final Creator<Emoticon> CREATOR = new Creator<Emoticon>() {
        @Override
        public Emoticon createFromParcel(Parcel in) {
            return new Emoticon(in.readString());
        }

        @Override
        public Emoticon[] newArray(int size) {
            return new Emoticon[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Two emoticons are equal when their codes match, with null matching null; hashCode agrees
        // with this by using 0 for a null code.
        return o instanceof Emoticon && (code == null ? ((Emoticon) o).code == null : code.equals(((Emoticon) o).code));
    }

    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }
}
