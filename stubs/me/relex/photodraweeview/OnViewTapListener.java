// Stand-in for PhotoDraweeView's OnViewTapListener (me.relex.photodraweeview, not served by any
// registry): told where the photo view was tapped.
package me.relex.photodraweeview;

import android.view.View;

public interface OnViewTapListener {

    void onViewTap(View view, float x, float y);
}
