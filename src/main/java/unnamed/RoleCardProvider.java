/*
 * Builds each role card in code and binds it in a separate step, acting like a view holder without
 * a holder class. createCard stores the card's three text views in its tag as an array, and
 * bindCard reads them back by position, so a card must come from createCard before bindCard is
 * called on it. Clicks go to the shared listener along with the role that was bound.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.bluebox.boxaccount.BindRoleInfo;

/**
 * Makes the cards of the bound roles list: the role's name and level, a button that makes it the
 * current role (it reads "当前角色" on the current one) and an unbind button.
 */
public class RoleCardProvider {

    private final RoleItemListener.Listener listener;

    public RoleCardProvider(RoleItemListener.Listener listener) {
        this.listener = listener;
    }

    public View createCard(ViewGroup parent) {
        Context context = parent.getContext();
        // 12 dp, converted once, serves as the card's padding and as the space on each side of the
        // bind button.
        int padding = CommonUtils.dpToPx(context, 12);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(padding, padding, padding, padding);
        card.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView nameView = new TextView(context);
        // Zero width with weight 1 lets the name take whatever space the two buttons leave.
        card.addView(nameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView bindView = new TextView(context);
        bindView.setPadding(padding, 0, padding, 0);
        card.addView(bindView);
        TextView unbindView = new TextView(context);
        unbindView.setText("解除绑定");
        card.addView(unbindView);
        // The order matters: bindCard reads index 0 as the name, 1 as the bind button and 2 as the
        // unbind button.
        card.setTag(new TextView[]{nameView, bindView, unbindView});
        return card;
    }

    public void bindCard(View card, final BindRoleInfo role, boolean current) {
        TextView[] views = (TextView[]) card.getTag();
        // For example, a role named A with rating 5 shows "A  Lv.5".
        views[0].setText(role.roleName + "  Lv." + role.getRating());
        views[1].setText(current ? "当前角色" : "设为当前");
        // Listeners are replaced on every bind, so a reused card reports the role it was last
        // bound to.
        views[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, the buttons do nothing.
                if (listener != null) {
                    listener.onBind(v, role);
                }
            }
        });
        views[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUnbind(v, role);
                }
            }
        });
    }
}
