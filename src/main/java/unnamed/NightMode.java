/*
 * Maps the app-wide default night mode to a Configuration night value. Every mode other than
 * MODE_NIGHT_YES, including follow-system, gives UI_MODE_NIGHT_NO.
 */
package unnamed;

import android.content.res.Configuration;
import android.support.v7.app.AppCompatDelegate;

/**
 * The ui mode night bits for the night mode chosen in settings (AppCompatDelegate's default
 * night mode: 2 night, 1 day).
 */
public class NightMode {

    public static int getUiMode() {
        return AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
                ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO;
    }
}
