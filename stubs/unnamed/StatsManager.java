// Stand-in for the outside statistics SDK that AppContext starts (StatsManager.getInstance().init).
// That service can't be had here: init only records the application context.
package unnamed;

import android.content.Context;

public class StatsManager {

    private static StatsManager instance;
    private Context context;

    public static StatsManager getInstance() {
        if (instance == null) {
            instance = new StatsManager();
        }
        return instance;
    }

    public void init(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
