/*
 * Lets the user type a role nickname and opens BindRoleActivity to search for it under request
 * code 1. When that screen reports RESULT_OK, this one closes too and passes control back to
 * whoever opened it. An optional show_info boolean extra decides whether the info text is shown.
 */
package com.netease.bluebox.boxaccount.bindrole;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.ypw.android.business.activity.SecondaryBaseActivity;

import unnamed.VectorDrawableUtils;

/**
 * 绑定游戏账号
 */
public class BindRoleInputActivity extends SecondaryBaseActivity {
    private View searchButton;

    private EditText inputView;

    private TextView infoView;

    private boolean showInfo = false;

    @Override
    public String getScreenName() {
        return "role_name_binding";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before the layout is built, so showInfo is ready when the info view's visibility is
        // set.
        readArguments();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_input);
        searchButton = findViewById(R.id.search_btn);
        inputView = (EditText) findViewById(R.id.input);
        infoView = (TextView) findViewById(R.id.info);
        infoView.setVisibility(showInfo ? View.VISIBLE : View.GONE);
        initAppBar(R.id.appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary), "昵称绑定", null, null, null, null);
        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSearch();
            }
        });
    }

    private void submitSearch() {
        String input = inputView.getText().toString();
        // TextUtils.isEmpty skips only an empty field; a name made only of spaces is still
        // searched.
        if (!TextUtils.isEmpty(input)) {
            BindRoleActivity.start(this, 1, input);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // Any other result, such as the user backing out of the search results, keeps this
            // screen open for another try.
            if (resultCode == RESULT_OK) {
                onBackPressed();
            }
        }
    }

    private void readArguments() {
        Intent intent = getIntent();
        showInfo = intent.getBooleanExtra("show_info", false);
    }
}
