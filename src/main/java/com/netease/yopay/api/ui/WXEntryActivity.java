/*
 * Hosts the WeChat SDK callback screen and passes each lifecycle event to the WeChat pay channel
 * held by the PaymentManager singleton. The activity attaches on create, resumes the channel on
 * resume, hands over new intents, cancels on back press and detaches on destroy, logging each
 * event first.
 */
package com.netease.yopay.api.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unnamed.Logger;
import unnamed.PaymentManager;

/**
 * 和微信sdk整合的Activity
 */
public class WXEntryActivity extends Activity {

    /**
     * The WeChat channel is reached through the PaymentManager singleton on each callback, so it must
     * exist before this activity starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("WXEntryActivity", "oncreate");
        PaymentManager.getInstance().getWeChatPayChannel().attach(this);
    }

    @Override
    protected void onStart() {
        Logger.log("WXEntryActivity", "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log("WXEntryActivity", "onResume");
        PaymentManager.getInstance().getWeChatPayChannel().resume(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.log("WXEntryActivity", "onNewIntent");
        PaymentManager.getInstance().getWeChatPayChannel().onNewIntent2(this, intent);
    }

    @Override
    public void onDestroy() {
        Logger.log("WXEntryActivity", "onDestroy");
        // Pairs with the attach in onCreate, and runs before the superclass tears the activity
        // down.
        PaymentManager.getInstance().getWeChatPayChannel().detach();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Logger.log("WXEntryActivity", "onBackPressed");
        // A back press is reported to the channel as a cancel before the superclass finishes the
        // activity.
        PaymentManager.getInstance().getWeChatPayChannel().cancel();
        super.onBackPressed();
    }
}
