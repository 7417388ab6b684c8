/*
 * Builds the online friends card in code, shows the latest count in it, and reports new counts and
 * taps to listeners through notifyListeners. inflate creates the views and passes the card to
 * attachView. initViews sets the click and shows any count received earlier. After release,
 * updates still notify listeners but change no text.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The online friends card of the auxiliary home section: how many friends are online. Its
 * listeners hear 1 when a new count is shown (time for the next refresh) and 3 when the card is
 * tapped (open the online friends list). The card is built in code; it has no layout of its own.
 */
public class FriendsPresenter extends ViewComponent {

    private TextView countView;
    /**
     * -1 means no count yet, which is shown as empty text.
     */
    private int onlineCount = -1;

    @Override
    public View inflate(ViewGroup parent, boolean attachToRoot) {
        LinearLayout card = new LinearLayout(parent.getContext());
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(parent.getContext());
        title.setText("在线好友");
        card.addView(title);
        countView = new TextView(parent.getContext());
        card.addView(countView);
        // The card is added to parent only when attachToRoot is set, as a layout inflater would
        // do.
        if (attachToRoot) {
            parent.addView(card);
        }
        attachView(card);
        return card;
    }

    @Override
    protected int getLayoutId() {
        // Returns 0 since no layout resource is used; inflate builds the views instead.
        return 0;
    }

    @Override
    protected void initViews(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListeners(3, null);
            }
        });
        showCount();
    }

    @Override
    public void release() {
        countView = null;
    }

    /**
     * Shows count (friends online now) and tells the listeners.
     */
    public void updateOnlineCount(int count) {
        onlineCount = count;
        showCount();
        notifyListeners(1, count);
    }

    private void showCount() {
        if (countView != null) {
            countView.setText(onlineCount < 0 ? "" : String.valueOf(onlineCount));
        }
    }
}
