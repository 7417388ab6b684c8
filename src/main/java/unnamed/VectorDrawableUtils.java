/*
 * Loads vector drawables from the app resources and optionally tints them with a single color or a
 * selected/default pair. Each method returns null when VectorDrawableCompat.create cannot build
 * the resource.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;

import com.netease.bluebox.AppContext;

public class VectorDrawableUtils {

    public static VectorDrawableCompat getVector(int id) {
        return VectorDrawableCompat.create(AppContext.getInstance().getResources(), id, null);
    }

    public static Drawable getTintedVector(int id, int colorId) {
        VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(AppContext.getInstance().getResources(), id, null);
        if (vectorDrawable != null) {
            vectorDrawable.setTint(AppContext.getInstance().getResources().getColor(colorId));
            return vectorDrawable;
        }
        return null;
    }

    public static Drawable getTintListVector(int id, int colorId1, int colorId2) {
        VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(AppContext.getInstance().getResources(), id, null);
        if (vectorDrawable != null) {
            int[] colorList = new int[]{AppContext.getInstance().getResources().getColor(colorId1), AppContext.getInstance().getResources().getColor(colorId2)};
            // ColorStateList uses the first entry that matches, so the selected state takes the
            // first color. The empty state set, which matches every state, supplies the second
            // color as the default, and it must come last.
            int[][] stateList = new int[][]{
                    new int[]{
                            android.R.attr.state_selected
                    }, new int[]{}
            };
            ColorStateList tintList = new ColorStateList(stateList, colorList);
            vectorDrawable.setTintList(tintList);
            return vectorDrawable;
        }
        return null;
    }
}
