/*
 * Builds a count picker in code: a name line, a price line and a minus, count and plus row inside
 * an AlertDialog. setCount is the only place that clamps the count and refreshes the count text,
 * the total price and the button states, so both buttons and the constructor go through it. The
 * buy button, the cancel button and the dialog's own cancel all lead into answer, which reports to
 * the listener at most once. create shows the dialog at once, so setListener must follow create
 * directly.
 */
package com.netease.bluebox.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.bluebox.data.Game;

import unnamed.CommonUtils;
import unnamed.PriceFormatter;
import unnamed.PurchaseResponse;

/**
 * Asks how many copies of a paid game to buy (1 to maxCount) before paying; shows the game's name
 * and the price of the chosen count. The listener hears once: onConfirm with the count, or
 * onCancel when the dialog is cancelled or closed.
 */
public class PayParamDialog {

    public interface Listener {
        void onCancel();

        void onConfirm(int count);
    }

    private final AlertDialog dialog;
    /**
     * The price of one copy, read once from the purchase response; the total is this times count.
     */
    private final int unitPrice;
    private final int maxCount;
    /**
     * Always within 1..maxCount once setCount has run.
     */
    private int count = 1;
    /**
     * Set by the first answer; any later buy, cancel or back press is ignored.
     */
    private boolean answered = false;
    private Listener listener;

    private TextView countView;
    private TextView priceView;
    private Button minusButton;
    private Button plusButton;

    /**
     * Creates the dialog and shows it.
     */
    public static PayParamDialog create(Activity activity, Game game, PurchaseResponse purchase, int maxCount) {
        PayParamDialog payDialog = new PayParamDialog(activity, game, purchase, maxCount);
        payDialog.dialog.show();
        return payDialog;
    }

    private PayParamDialog(Activity activity, Game game, PurchaseResponse purchase, int maxCount) {
        this.unitPrice = purchase.getPrice();
        // Clamped so the range is never empty: a maxCount of 0 or below becomes 1, which leaves
        // both buttons disabled.
        this.maxCount = Math.max(1, maxCount);

        // 16dp converted to pixels, used for the outer padding and for the space around the count.
        int padding = CommonUtils.dpToPx(activity, 16);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        TextView nameView = new TextView(activity);
        nameView.setText(game.getName());
        content.addView(nameView);

        priceView = new TextView(activity);
        content.addView(priceView);

        LinearLayout countRow = new LinearLayout(activity);
        countRow.setOrientation(LinearLayout.HORIZONTAL);
        countRow.setGravity(Gravity.CENTER_VERTICAL);
        minusButton = new Button(activity);
        minusButton.setText("-");
        countView = new TextView(activity);
        countView.setGravity(Gravity.CENTER);
        countView.setPadding(padding, 0, padding, 0);
        plusButton = new Button(activity);
        plusButton.setText("+");
        countRow.addView(minusButton);
        countRow.addView(countView);
        countRow.addView(plusButton);
        content.addView(countRow);

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCount(count - 1);
            }
        });
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCount(count + 1);
            }
        });
        // Runs before the AlertDialog is built, which is fine because it only needs the views
        // created above. It draws the first state: count 1, one copy's price, and minus disabled.
        setCount(1);

        dialog = new AlertDialog.Builder(activity)
                .setView(content)
                .setPositiveButton("购买", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        answer(true);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        answer(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        answer(false);
                    }
                })
                .create();
    }

    public void setListener(Listener listener) {
        // Not a constructor argument. An answer given while this is still null is used up without
        // any call.
        this.listener = listener;
    }

    private void setCount(int newCount) {
        // Clamps to 1..maxCount. With maxCount 3, plus on 3 stays at 3, and minus on 1 stays at 1.
        count = Math.max(1, Math.min(maxCount, newCount));
        countView.setText(String.valueOf(count));
        // The total is unit price times count; a unit price of 600 with count 3 passes 1800 to the
        // formatter.
        priceView.setText(PriceFormatter.format(unitPrice * count, true));
        // Each button is disabled at its end of the range, so no tap ever needs rejecting.
        minusButton.setEnabled(count > 1);
        plusButton.setEnabled(count < maxCount);
    }

    private void answer(boolean confirmed) {
        // Makes sure the listener hears at most one answer, whichever path arrives first.
        if (answered) {
            return;
        }
        answered = true;
        if (listener != null) {
            if (confirmed) {
                listener.onConfirm(count);
            } else {
                listener.onCancel();
            }
        }
    }
}
