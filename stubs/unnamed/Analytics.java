// Stand-in for the outside analytics SDK that AppContext starts (Analytics.init). That service
// can't be had here: init only records that the SDK was started, with its context and config.
package unnamed;

import android.content.Context;

public class Analytics {

    private static Context context;
    private static AnalyticsConfig config;

    public static void init(Context ctx, AnalyticsConfig analyticsConfig) {
        context = ctx.getApplicationContext();
        config = analyticsConfig;
    }
}
