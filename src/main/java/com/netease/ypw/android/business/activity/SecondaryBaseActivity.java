/*
 * Base for screens with a secondary app bar: subclasses call one of two initAppBar overloads after
 * the layout is set, passing the bar's view id. Each overload finds the bar, binds its child views
 * into the protected fields and applies whatever icon, title, up to three image buttons and text
 * button are given. The int overload treats -1 as not given, the Drawable overload treats null
 * that way. When the bar id is not found, nothing is bound and every field stays null.
 */
package com.netease.ypw.android.business.activity;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.bluebox.R;

public abstract class SecondaryBaseActivity extends BaseActivity {

    /**
     * Null until initAppBar finds the bar; subclasses must check it before use.
     */
    protected ViewGroup appBar;

    protected ImageView appBarIcon;
    protected TextView  appBarTitle;

    /**
     * Containers of the three image buttons; initAppBar only ever makes them visible, so any not
     * given keep their layout visibility.
     */
    protected View      appBarBtn1;
    protected View      appBarBtn2;
    protected View      appBarBtn3;

    /**
     * Bound here but never changed, left for subclasses.
     */
    protected View      appBarLine;
    protected TextView  appBarTextBtn;

    /**
     * Image views inside the button containers that receive the given icons.
     */
    protected ImageView appBarImg1;
    protected ImageView appBarImg2;
    protected ImageView appBarImg3;

    /**
     * Resource ids of -1 and a null title or text leave that part as the layout defines it; for
     * example, i1ResId set with i2ResId and i3ResId at -1 shows only the first button.
     */
    public void initAppBar(int appBarId, int iResId, String title, int i1ResId, int i2ResId, int i3ResId, String textBtnText) {
        appBar = (ViewGroup) findViewById(appBarId);
        if (appBar != null) {
            appBarIcon = (ImageView) appBar.findViewById(R.id.secondary_activity_appbar_icon);
            appBarTitle = (TextView) appBar.findViewById(R.id.secondary_activity_appbar_title);
            appBarBtn1 = appBar.findViewById(R.id.secondary_activity_appbar_btn1);
            appBarBtn2 = appBar.findViewById(R.id.secondary_activity_appbar_btn2);
            appBarBtn3 = appBar.findViewById(R.id.secondary_activity_appbar_btn3);
            appBarImg1 = (ImageView) appBar.findViewById(R.id.secondary_activity_appbar_img1);
            appBarImg2 = (ImageView) appBar.findViewById(R.id.secondary_activity_appbar_img2);
            appBarImg3 = (ImageView) appBar.findViewById(R.id.secondary_activity_appbar_img3);
            appBarTextBtn = (TextView) appBar.findViewById(R.id.secondary_activity_appbar_textbtn);
            appBarLine = appBar.findViewById(R.id.secondary_activity_appbar_line);

            // The icon has no container, so only its image is set and its visibility is left
            // alone.
            if (iResId != -1) {
                appBarIcon.setImageResource(iResId);
            }
            if (title != null) {
                appBarTitle.setText(title);
            }

            if (i1ResId != -1) {
                appBarBtn1.setVisibility(View.VISIBLE);
                appBarImg1.setImageResource(i1ResId);
            }

            if (i2ResId != -1) {
                appBarBtn2.setVisibility(View.VISIBLE);
                appBarImg2.setImageResource(i2ResId);
            }

            if (i3ResId != -1) {
                appBarBtn3.setVisibility(View.VISIBLE);
                appBarImg3.setImageResource(i3ResId);
            }

            if (textBtnText != null) {
                appBarTextBtn.setVisibility(View.VISIBLE);
                appBarTextBtn.setText(textBtnText);
            }
        }
    }

    /**
     * Same lookup and rules as the resource overload, with null in place of -1 for each drawable.
     */
    public void initAppBar(int appBarId, Drawable iDrawable, String title, Drawable i1Drawable, Drawable i2Drawable, Drawable i3Drawable, String textBtnText) {
        appBar = (ViewGroup) findViewById(appBarId);
        if (appBar != null) {
            appBarIcon = (ImageView) appBar.findViewById(R.id.secondary_activity_appbar_icon);
            appBarTitle = (TextView) appBar.findViewById(R.id.secondary_activity_appbar_title);
            appBarBtn1 = appBar.findViewById(R.id.secondary_activity_appbar_btn1);
            appBarBtn2 = appBar.findViewById(R.id.secondary_activity_appbar_btn2);
            appBarBtn3 = appBar.findViewById(R.id.secondary_activity_appbar_btn3);
            appBarImg1 = (ImageView) appBar.findViewById(R.id.secondary_activity_appbar_img1);
            appBarImg2 = (ImageView) appBar.findViewById(R.id.secondary_activity_appbar_img2);
            appBarImg3 = (ImageView) appBar.findViewById(R.id.secondary_activity_appbar_img3);
            appBarTextBtn = (TextView) appBar.findViewById(R.id.secondary_activity_appbar_textbtn);
            appBarLine = appBar.findViewById(R.id.secondary_activity_appbar_line);

            if (iDrawable != null) {
                appBarIcon.setImageDrawable(iDrawable);
            }
            if (title != null) {
                appBarTitle.setText(title);
            }

            // Visibility is switched on together with the image, so a button is only revealed when
            // it has a drawable.
            if (i1Drawable != null) {
                appBarBtn1.setVisibility(View.VISIBLE);
                appBarImg1.setImageDrawable(i1Drawable);
            }

            if (i2Drawable != null) {
                appBarBtn2.setVisibility(View.VISIBLE);
                appBarImg2.setImageDrawable(i2Drawable);
            }

            if (i3Drawable != null) {
                appBarBtn3.setVisibility(View.VISIBLE);
                appBarImg3.setImageDrawable(i3Drawable);
            }

            if (textBtnText != null) {
                appBarTextBtn.setVisibility(View.VISIBLE);
                appBarTextBtn.setText(textBtnText);
            }
        }
    }
}
