/*
 * Runs an identity check before a payment password can be set or reset, choosing a verification
 * fragment from the current user's account kind. The int type, 0, 1 or 2, only changes the wording
 * shown. Third-party accounts get a confirmation dialog in launch, and a separate layout and
 * fragment in onCreate. Phone and email accounts get an app bar, a hint and the matching fragment.
 */
package com.netease.bluebox.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.SecondaryBaseActivity;

import unnamed.AccountManager;
import unnamed.DialogHelper;
import unnamed.VectorDrawableUtils;
import unnamed.ToastUtils;

public class VerifyActivity extends SecondaryBaseActivity {

    /**
     * Third-party accounts must confirm before the activity opens, because they have to log in
     * again; cancel does nothing. Any type other than 0, 1 or 2 leaves the dialog hint empty.
     */
    public static void launch(final Activity activity, final int type) {
        if (AccountManager.getCurrentUser().isThirdPartAccount()) {
            String hint = "";
            if (type == 0) {
                hint = "设置支付密码需要再次登录以验证身份";
            } else if (type == 1) {
                hint = "您尚未设置支付密码，需要再次登录以验证身份";
            } else if (type == 2){
                hint = "重设密码前，请确认您的身份";
            }
            DialogHelper.showTwoButtonDialog(activity, hint, "继续设置", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, VerifyActivity.class);
                    intent.putExtra("type", type);
                    intent.putExtras(intent);
                    activity.startActivity(intent);
                }
            }, "取消", null, true);
        } else {
            Intent intent = new Intent(activity, VerifyActivity.class);
            intent.putExtra("type", type);
            intent.putExtras(intent);
            activity.startActivity(intent);
        }
    }

    @Override
    protected String getPageName() {
        return "VerifyIdentity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int type = getIntent().getIntExtra("type", 0);

        // Returns early, so on the third-party path no app bar or hint text is set here.
        if (AccountManager.getCurrentUser().isThirdPartAccount()) {
            setContentView(R.layout.activity_verify_thirdpart);
            final VerifyThirdPartFragment fragment = new VerifyThirdPartFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
            return;
        }

        setContentView(R.layout.activity_verify);

        initAppBar(R.id.appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary),
                "身份验证", null, null, null, null);
        appBarIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView hintText = (TextView) findViewById(R.id.login_identity_hint);

        if (type == 0) {
            hintText.setText("为了安全请确认您的身份");
        } else if (type == 1) {
            hintText.setText("您尚未设置支付密码，请确认您的身份");
        } else if (type == 2) {
            hintText.setText("重设密码前，请确认您的身份");
        }

        // Account kinds other than phone and email get no fragment; an error naming the login type
        // is shown, and the activity closes when it is dismissed.
        if (AccountManager.getCurrentUser().isPhoneAccount()) {
            final VerifyPhoneFragment fragment = new VerifyPhoneFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        } else if (AccountManager.getCurrentUser().isEmailAccount()) {
            final VerifyEmailFragment fragment = new VerifyEmailFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        } else {
            ToastUtils.showError(VerifyActivity.this, "用户类型错误" + AccountManager.getCurrentUser().loginType, new ToastUtils.DialogCallback() {
                @Override
                public void onDismiss() {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on to the fragment in the container, if one was added.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
