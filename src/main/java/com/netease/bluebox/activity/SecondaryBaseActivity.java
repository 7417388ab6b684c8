/*
 * Base for secondary screens: it binds the children of a shared app bar into protected fields that
 * subclasses then use. Each of the two initAppBar overloads first finds the bar container by id
 * and does nothing when it is missing. One overload takes resource ids and treats -1 as "leave as
 * is"; the other takes Drawables and treats null the same way. Optional buttons and the text
 * button are made visible only when an image or text is supplied; otherwise they keep the layout's
 * visibility. onCreate, dispatchTouchEvent and onBackPressed only delegate to the parent class.
 */
package com.netease.bluebox.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.bluebox.R;

/**
 * 二级界面的基类
 */
public abstract class SecondaryBaseActivity extends BaseActivity {
    
	/**
	 * Null until initAppBar finds the container; all the other app bar fields stay null in that
	 * case as well.
	 */
	protected ViewGroup appBar;
    protected ImageView appBarIcon;
    protected TextView appBarTitle;
    /**
     * Button containers that are made visible only when an image for them is passed; the matching
     * appBarImg fields are the images inside them.
     */
    protected View appBarBtn1;
    protected View appBarBtn2;
    /**
     * Bound for subclasses; neither overload changes it.
     */
    protected View appBarLine;
    protected ImageView appBarImg1;
    protected ImageView appBarImg2;
    protected TextView appBarTextBtn;
    protected View appBarBtn3;
    protected ImageView appBarImg3;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        
        return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    /**
     * 初始化AppBar
     */
    public void initAppBar(int appBarId, int appBarIconId, String appBarTitleString, int appBarImg1Id, int appBarImg2Id, int appBarImg3Id, String textBtnString) {
    	// The lookup runs against the current content view, so this must be called after
    	// setContentView. Otherwise appBar is null and nothing is bound.
    	appBar = (ViewGroup)findViewById(appBarId);
    	if (appBar != null) {
    	    appBarIcon = (ImageView) appBar.findViewById(R.id.secondary_activity_appbar_icon);
	        appBarTitle = (TextView) appBar.findViewById(R.id.secondary_activity_appbar_title);
	        appBarBtn1 = (View) appBar.findViewById(R.id.secondary_activity_appbar_btn1);
	        appBarBtn2 = (View) appBar.findViewById(R.id.secondary_activity_appbar_btn2);
	        appBarBtn3 = (View) appBar.findViewById(R.id.secondary_activity_appbar_btn3);
	        appBarImg1 = (ImageView) appBar.findViewById(R.id.secondary_activity_appbar_img1);
	        appBarImg2 = (ImageView) appBar.findViewById(R.id.secondary_activity_appbar_img2);
	        appBarImg3 = (ImageView) appBar.findViewById(R.id.secondary_activity_appbar_img3);
	        appBarTextBtn = (TextView) appBar.findViewById(R.id.secondary_activity_appbar_textbtn);
	        appBarLine = (View) appBar.findViewById(R.id.secondary_activity_appbar_line);
	        
	        // Example: passing a title, an image id only for img1 and -1 for the rest shows the
	        // title and button 1, and buttons 2 and 3 keep their layout visibility.
	        if (appBarIconId != -1) {
	            appBarIcon.setImageResource(appBarIconId);
	        }
	        // A null title leaves whatever text the layout defines.
	        if (appBarTitleString != null) {
	            appBarTitle.setText(appBarTitleString);
	        }
	        if (appBarImg1Id != -1) {
	            appBarBtn1.setVisibility(View.VISIBLE);
	            appBarImg1.setImageResource(appBarImg1Id);
	        }
	        if (appBarImg2Id != -1) {
	            appBarBtn2.setVisibility(View.VISIBLE);
	            appBarImg2.setImageResource(appBarImg2Id);
	        }
	        if (appBarImg3Id != -1) {
	            appBarBtn3.setVisibility(View.VISIBLE);
	            appBarImg3.setImageResource(appBarImg3Id);
	        }
	        // A null string leaves the text button as the layout defines it, normally unchanged in
	        // visibility.
	        if (textBtnString != null) {
	            appBarTextBtn.setVisibility(View.VISIBLE);
	            appBarTextBtn.setText(textBtnString);
	        }
    	}
    }
    
    /**
     * 初始化AppBar
     */
    public void initAppBar(int appBarId, Drawable appBarIconDrawable, String appBarTitleString, Drawable appBarImg1Drawable, Drawable appBarImg2Drawable, Drawable appBarImg3Drawable, String textBtnString) {
    	// Same binding as the id-based overload; null Drawables and null strings mean "leave as in
    	// the layout".
    	appBar = (ViewGroup)findViewById(appBarId);
    	if (appBar != null) {
    	    appBarIcon = (ImageView) appBar.findViewById(R.id.secondary_activity_appbar_icon);
	        appBarTitle = (TextView) appBar.findViewById(R.id.secondary_activity_appbar_title);
	        appBarBtn1 = (View) appBar.findViewById(R.id.secondary_activity_appbar_btn1);
	        appBarBtn2 = (View) appBar.findViewById(R.id.secondary_activity_appbar_btn2);
	        appBarBtn3 = (View) appBar.findViewById(R.id.secondary_activity_appbar_btn3);
	        appBarImg1 = (ImageView) appBar.findViewById(R.id.secondary_activity_appbar_img1);
	        appBarImg2 = (ImageView) appBar.findViewById(R.id.secondary_activity_appbar_img2);
	        appBarImg3 = (ImageView) appBar.findViewById(R.id.secondary_activity_appbar_img3);
	        appBarTextBtn = (TextView) appBar.findViewById(R.id.secondary_activity_appbar_textbtn);
	        appBarLine = (View) appBar.findViewById(R.id.secondary_activity_appbar_line);
	        
	        if (appBarIconDrawable != null) {
	            appBarIcon.setImageDrawable(appBarIconDrawable);
	        }
	        if (appBarTitleString != null) {
	            appBarTitle.setText(appBarTitleString);
	        }
	        // Setting visibility together with the image keeps a button from showing up without an
	        // icon.
	        if (appBarImg1Drawable != null) {
	            appBarBtn1.setVisibility(View.VISIBLE);
	            appBarImg1.setImageDrawable(appBarImg1Drawable);
	        }
	        if (appBarImg2Drawable != null) {
	            appBarBtn2.setVisibility(View.VISIBLE);
	            appBarImg2.setImageDrawable(appBarImg2Drawable);
	        }
	        if (appBarImg3Drawable != null) {
	            appBarBtn3.setVisibility(View.VISIBLE);
	            appBarImg3.setImageDrawable(appBarImg3Drawable);
	        }
	        if (textBtnString != null) {
	            appBarTextBtn.setVisibility(View.VISIBLE);
	            appBarTextBtn.setText(textBtnString);
	        }
    	}
    }
    
}
