/*
 * Shows a non-cancelable recharge dialog that, after inflating its layout and binding views,
 * displays the game line, the amount still to pay and the current balance, all held as integer
 * hundredths and shown with two decimals. The user picks one of two payment types; the pick is
 * saved under default_payment in PrefCache and read back as the preselection next time, and
 * updatePaymentSelection keeps the markers in step with paymentType. Recharge hands the type and
 * the missing amount to PayManager and dismisses, while close tells PayManager to cancel and
 * dismisses.
 */
package com.netease.bluebox.view;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.BaseActivity;
import com.netease.bluebox.data.Game;

import unnamed.GameDataManager;
import unnamed.ImageHelper;
import unnamed.PayManager;
import unnamed.PrefCache;
import unnamed.PurchaseResponse;

public class DialogPayRecharge extends AlertDialog {

    @Bind(R.id.game_name)
    TextView mTextViewGameName;
    @Bind(R.id.game_price)
    TextView mTextViewGamePrice;
    @Bind(R.id.total)
    TextView mTextViewTotal;
    @Bind(R.id.amount)
    TextView mTextViewAmount;

    @Bind(R.id.select_wechat)
    View mSelectWechat;
    @Bind(R.id.select_alipay)
    View mSelectAlipay;

    @Bind(R.id.icon_wechat)
    ImageView mImageViewWechat;
    @Bind(R.id.icon_alipay)
    ImageView mImageViewAlipay;

    private BaseActivity activity;
    private int unitPrice;
    private PurchaseResponse payItem;
    // 1 = WeChat, 2 = Alipay, 0 = none
    private int paymentType = 1;
    private int balance;
    private int quantity;

    public DialogPayRecharge(BaseActivity context, int unitPrice, int quantity, PurchaseResponse payItem, int balance) {
        super(context);
        this.activity = context;
        this.unitPrice = unitPrice;
        this.payItem = payItem;
        this.balance = balance;
        this.quantity = quantity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setView has to come before the super.onCreate call at the end of this method, because
        // AlertDialog installs the custom view during its own onCreate.
        View view = View.inflate(activity, R.layout.dialog_pay, null);
        setView(view);
        ButterKnife.bind(this, view);
        ImageHelper.tintImageView(mImageViewWechat);
        ImageHelper.tintImageView(mImageViewAlipay);

        // Money values are in hundredths: with unitPrice 600, quantity 2 and balance 250 the
        // missing amount is 1200 - 250 = 950, shown as 9.50.
        int amountInt = unitPrice * quantity - balance;
        String amount = String.format("%.2f", amountInt / 100f);
        mTextViewAmount.setText(amount);

        // Without payItem the game name and price views keep whatever the layout gives them.
        if (payItem != null) {
            Game g = GameDataManager.getInstance().getOrCreateGame(payItem.data.gid);
            // A quantity above 1 is appended to the name, so quantity 3 shows the name followed by
            // X3.
            if (quantity > 1) {
                mTextViewGameName.setText(g.getName() + " X" + quantity);
            } else {
                mTextViewGameName.setText(g.getName());
            }
            String priceDisplay = String.format("%.2f", (unitPrice * quantity) / 100f);
            mTextViewGamePrice.setText(priceDisplay);
        }

        // The balance line uses the same hundredths scaling, so balance 250 shows as 2.50.
        String display = String.format("我的Yo钻：%.2f，还需充值", balance / 100f);
        mTextViewTotal.setText(display);

        // Falls back to type 1 when nothing was stored; this overwrites the field's initial value,
        // so the remembered choice wins.
        paymentType = PrefCache.getAppInt("default_payment", 1);
        updatePaymentSelection();

        // With cancel disabled, the back key and outside touches do nothing, leaving the close and
        // recharge buttons as the ways out; close is the one that tells PayManager the payment was
        // abandoned.
        setCancelable(false);

        super.onCreate(savedInstanceState);
    }

    @OnClick(R.id.pay_wechat)
    void onPayWechat() {
        paymentType = 1;
        PrefCache.putAppInt("default_payment", paymentType);
        updatePaymentSelection();
    }

    @OnClick(R.id.pay_alipay)
    void onPayAlipay() {
        paymentType = 2;
        PrefCache.putAppInt("default_payment", paymentType);
        updatePaymentSelection();
    }

    @OnClick(R.id.recharge)
    void onClickRecharge() {
        if (paymentType != 0) {
            // Recomputes the same unitPrice * quantity - balance value that onCreate displayed, so
            // the charged amount matches the shown one while the fields stay unchanged.
            PayManager.getInstance().startGameFlow(paymentType, unitPrice * quantity - balance);
            dismiss();
        }
    }

    @OnClick(R.id.close)
    void onClickClose() {
        PayManager.getInstance().cancelPay();
        dismiss();
    }

    /**
     * Shows only the marker whose type equals paymentType; any other value, such as 0, hides both.
     */
    private void updatePaymentSelection() {
        if (paymentType == 1) {
            mSelectWechat.setVisibility(View.VISIBLE);
        } else {
            mSelectWechat.setVisibility(View.GONE);
        }
        if (paymentType == 2) {
            mSelectAlipay.setVisibility(View.VISIBLE);
        } else {
            mSelectAlipay.setVisibility(View.GONE);
        }
    }
}
