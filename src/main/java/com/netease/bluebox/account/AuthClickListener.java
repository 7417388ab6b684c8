/*
 * Sends each view click to fragment.authWechat; fragment must be set first.
 */
package com.netease.bluebox.account;

import android.view.View;

class AuthClickListener implements View.OnClickListener {

    BaseAccountFragment fragment;

    @Override
    public void onClick(View v) {
        fragment.authWechat();
    }

}
