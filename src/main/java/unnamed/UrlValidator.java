/*
 * Checks that a string looks like a URL: an optional http or https prefix, one or more
 * dot-terminated labels, then a run of allowed path and query characters.
 */
package unnamed;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlValidator {

    public static boolean isValidUrl(String url) {

        if (TextUtils.isEmpty(url)) {
            return false;
        }

        String regex = "^((https|http)?:\\/\\/)?(([A-Za-z0-9-~]+)\\.)+([A-Za-z0-9-\u2014_.:?#=&~\\/])+$";
        Pattern compile = Pattern.compile(regex);
        Matcher matcher = compile.matcher(url);

        return matcher.matches();
    }
}
