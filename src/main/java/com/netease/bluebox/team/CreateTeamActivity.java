/*
 * Hosts a two-step team creation flow in one fragment container, starting with the name and
 * description form. The header's complete button is shared by both steps. Its click goes to
 * whichever fragment is currently found in the container. Each fragment relabels and recolours the
 * button through setCompleteButton as its input changes. Leaving the first step with typed input
 * asks for confirmation before closing.
 */
package com.netease.bluebox.team;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.BaseActivity;

import unnamed.DialogHelper;
import unnamed.VectorDrawableUtils;

public class CreateTeamActivity extends BaseActivity {
    private TextView completeButton;

    @Override
    protected String getPageName() {
        return "CreateTeamActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // keep the status bar visible
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_team);

        ImageView backButton = (ImageView) findViewById(R.id.header_layout_back_icon_btn);
        completeButton = (TextView) findViewById(R.id.header_layout_complete_btn);

        backButton.setImageDrawable(
                VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // findFragmentById returns the fragment most recently added to the container, so
                // once step two is pushed it is found here even though step one is still present,
                // only hidden.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (fragment instanceof CreateTeamFragment1) {
                    ((CreateTeamFragment1) fragment).submit();
                } else if (fragment instanceof CreateTeamFragment2) {
                    ((CreateTeamFragment2) fragment).checkAndSubmit();
                }
            }
        });

        // Starts as a grey next label; step one recolours it once both fields have text.
        setCompleteButton("下一步", false);

        // show fragment1
        CreateTeamFragment1 fragment1 = new CreateTeamFragment1();

        // After a recreation the fragment manager restores the fragment already in the container,
        // so adding again would stack a second copy; in that case the instance made above goes
        // unused.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, fragment1)
                    .commit();
        }
    }

    /**
     * The enabled flag only picks a text colour and the click listener stays attached, so taps
     * still reach the fragment, which runs its own checks.
     */
    public void setCompleteButton(String string, boolean enabled) {
        completeButton.setText(string);
        if (enabled) {
            completeButton.setTextColor(getResources().getColor(R.color.new_color_5));
        } else {
            completeButton.setTextColor(getResources().getColor(R.color.ColorButtonTextSub));
        }
    }

    @Override
    public void onBackPressed() {
        // Only step one with text in either field asks first; with step two on top, the default
        // back action pops the back stack and shows step one again.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof CreateTeamFragment1) {
            if (((CreateTeamFragment1) fragment).hasInput()) {
                DialogHelper.showTitledDialog(this, "退出请三思",
                        "退出后本次输入的小组信息将不被保存", Gravity.CENTER,
                        "继续创建", null, "放弃创建", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Calls the superclass directly, because calling this override
                                // would open the same dialog again.
                                CreateTeamActivity.super.onBackPressed();
                            }
                        }, true, null);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
