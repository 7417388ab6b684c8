/*
 * Installs one touch listener per RecyclerView that follows the finger along the chosen axis. At
 * an edge the list can't scroll past, the listener moves the view itself instead of scrolling it.
 * The listener keeps its own state: the last finger position and whether a drag is under way. A
 * down or a first move starts a drag, and an up or cancel ends it and animates the translation
 * back to zero.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Adds an edge bounce to a RecyclerView: dragging past its first or last item moves the whole
 * view by half the drag, and releasing springs it back. Orientation 0 is vertical, 1 horizontal.
 */
public class ScrollDecorator {

    public static final int ORIENTATION_VERTICAL = 0;
    public static final int ORIENTATION_HORIZONTAL = 1;

    public static void decorate(final RecyclerView recyclerView, final int orientation) {
        // The platform edge glow is turned off, so only the translation shows the overscroll.
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            private float lastPos;
            private boolean dragging = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw screen coordinates are used because the view's own translation would shift
                // view-relative coordinates by the offset being applied.
                float pos = orientation == ORIENTATION_HORIZONTAL ? event.getRawX() : event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastPos = pos;
                        dragging = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A move that arrives without a down seen first only records the position,
                        // so the first delta isn't measured from a stale value.
                        if (!dragging) {
                            lastPos = pos;
                            dragging = true;
                            break;
                        }
                        float delta = pos - lastPos;
                        lastPos = pos;
                        // Half the finger's travel: starting at rest, a 40px drag down at the top
                        // gives a delta of 40 and an offset of 20.
                        float offset = getOffset(v) + delta / 2;
                        boolean atStart = !canScroll(recyclerView, -1);
                        boolean atEnd = !canScroll(recyclerView, 1);
                        // Only the edge the list can't scroll past takes the offset, and the
                        // offset never crosses back over the resting place.
                        if ((atStart && offset > 0) || (atEnd && offset < 0)) {
                            setOffset(v, offset);
                            // Consuming the move keeps the RecyclerView from scrolling while the
                            // view is offset.
                            return true;
                        } else if (getOffset(v) != 0) {
                            // Once the list can scroll again or the drag would cross zero, the
                            // view snaps back to rest and the move falls through to normal
                            // scrolling.
                            setOffset(v, 0);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        dragging = false;
                        if (getOffset(v) != 0) {
                            if (orientation == ORIENTATION_HORIZONTAL) {
                                v.animate().translationX(0).setDuration(200).start();
                            } else {
                                v.animate().translationY(0).setDuration(200).start();
                            }
                        }
                        break;
                }
                return false;
            }

            private float getOffset(View v) {
                return orientation == ORIENTATION_HORIZONTAL ? v.getTranslationX() : v.getTranslationY();
            }

            private void setOffset(View v, float offset) {
                if (orientation == ORIENTATION_HORIZONTAL) {
                    v.setTranslationX(offset);
                } else {
                    v.setTranslationY(offset);
                }
            }

            private boolean canScroll(RecyclerView view, int direction) {
                return orientation == ORIENTATION_HORIZONTAL ? view.canScrollHorizontally(direction)
                        : view.canScrollVertically(direction);
            }
        });
    }
}
