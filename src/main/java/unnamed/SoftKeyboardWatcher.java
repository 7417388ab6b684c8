/*
 * Tracks whether the soft keyboard is shown by comparing the window's root height with the visible
 * display frame on every global layout pass. A difference of at least a dp threshold, turned into
 * pixels, counts as shown. The listener is called only when that state changes. The layout
 * listener stays on the content view's tree, and this helper offers no way to remove it.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class SoftKeyboardWatcher {

    public interface OnKeyboardVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    public static void watchKeyboardVisibility(Activity activity, final OnKeyboardVisibilityListener listener) {
        // Uses the first child of android.R.id.content, so the activity's content view must be set
        // before this is called.
        final View contentView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    private static final int BASE_OFFSET_DP = 100;
                    private static final int STATUS_BAR_HEIGHT_NOT_TRANSLUCENT = 0;
                    private static final int STATUS_BAR_HEIGHT_EXTRA_TRANSLUCENT = 48;
                    private final int mThreshold;

                    private final Rect mVisibleFrame;
                    private boolean mKeyboardShown;
                    {
                        // The threshold is 100 dp, plus 48 dp on Lollipop and later, which gives
                        // 148 dp there and 100 dp on older versions.
                        mThreshold = BASE_OFFSET_DP + (
                                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                                STATUS_BAR_HEIGHT_EXTRA_TRANSLUCENT
                                                :
                                                STATUS_BAR_HEIGHT_NOT_TRANSLUCENT);
                        mVisibleFrame = new Rect();
                    }

                    @Override
                    public void onGlobalLayout() {
                        // convert to physical pixels
                        int physicalThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                mThreshold, contentView.getResources().getDisplayMetrics());

                        // For example, 148 dp at density 3.0 is 444 px; the visible frame is
                        // filled in place, reusing the same Rect on each pass.
                        contentView.getWindowVisibleDisplayFrame(mVisibleFrame);
                        // For example, a 1920 px root with a visible frame 1000 px tall gives 920,
                        // which is at least 444, so the keyboard counts as shown.
                        int heightDiff = contentView.getRootView().getHeight() - (mVisibleFrame.bottom - mVisibleFrame
                                .top);

                        boolean isKeyboardVisibleNow = heightDiff >= physicalThreshold;
                        // mKeyboardShown starts false, so a first layout pass with the keyboard
                        // hidden reports nothing.
                        if (isKeyboardVisibleNow == mKeyboardShown) {
                            Log.d("Keyboard state", "Ignoring global layout change...");
                            return;
                        }

                        mKeyboardShown = isKeyboardVisibleNow;
                        listener.onVisibilityChanged(isKeyboardVisibleNow);
                    }
                });
    }
}
