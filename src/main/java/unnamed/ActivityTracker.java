/*
 * Forwards activity lifecycle callbacks to EventTracker's screen tracking. Through its trace mode,
 * each activity decides whether its screen is reported here on creation, by its own traceScreen(),
 * or not at all. One shared instance is made on first use.
 */
package unnamed;

import android.os.Bundle;

import com.netease.ypw.android.business.activity.BaseActivity;

/**
 * Reports the screens of the ypw activities to EventTracker, by each activity's getScreenName()
 * and trace mode: TRACE_MODE_AUTO reports the screen when the activity is created (as leaving it
 * when isTraceReplace()), TRACE_MODE_FUNC leaves it to the activity's traceScreen(), and
 * TRACE_MODE_MANUAL reports nothing here. A back press goes back one screen.
 */
public class ActivityTracker {

    private static ActivityTracker instance;

    public static ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
        // Any trace mode other than auto and func leaves onCreate without a report.
        if (activity.getTraceMode() == BaseActivity.TRACE_MODE_AUTO) {
            if (activity.isTraceReplace()) {
                EventTracker.getInstance().exitScreen(activity.getScreenName());
            } else {
                EventTracker.getInstance().enterScreen(activity.getScreenName());
            }
        } else if (activity.getTraceMode() == BaseActivity.TRACE_MODE_FUNC) {
            activity.traceScreen();
        }
    }

    public void onResume(BaseActivity activity) {
    }

    public void onPause(BaseActivity activity) {
    }

    /**
     * Every back press pops one screen, whatever the activity's trace mode.
     */
    public void onBackPressed(BaseActivity activity) {
        EventTracker.getInstance().goBack();
    }

    public void onDestroy(BaseActivity activity) {
    }
}
