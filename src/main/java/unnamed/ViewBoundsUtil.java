/*
 * getViewBounds combines the view's window position with its measured size, so a view at (10, 20)
 * of size 100x50 gives the rectangle (10, 20, 110, 70).
 */
package unnamed;

import android.graphics.RectF;
import android.view.View;

/**
 * A view's bounds in window coordinates, so the bounds of two views can be compared.
 */
public class ViewBoundsUtil {

    public static RectF getViewBounds(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new RectF(location[0], location[1],
                location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
