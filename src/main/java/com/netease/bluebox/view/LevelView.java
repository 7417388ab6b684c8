/*
 * Draws a small user badge whose look depends on a user type, a level and a size flag. setLevel
 * stores these values. It then scans the "user_type" online configs for an image URL and day and
 * night background colours that match the type, and calls updateView. updateView resizes the first
 * child, recolours its shared GradientDrawable background and switches the text, icon and image
 * children to suit the type. Nothing is updated until setLevel runs, because the constructors only
 * inflate the layout and prepare the background.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.data.OnlineConfig;

import java.util.List;

import android.support.v7.app.AppCompatDelegate;
import unnamed.CommonUtils;
import unnamed.ConfigManager;
import unnamed.ImageHelper;
import unnamed.VectorDrawableUtils;

public class LevelView extends LinearLayout {
    private GradientDrawable backgroundDrawable;
    private SimpleDraweeView iconView;
    private TextView textView;
    private ImageView imageView;
    private boolean small = false;
    private int level;
    private int type;
    private String imageUrl;
    private int background;
    private int nightBackground;

    private boolean visible = true;

    private final static int[] levelColors = {
            -10297892,
            -10886756,
            -274112,
            -18384,
            -26314,
            -358098,
            -98206
    };

    /**
     * Level background colours in steps of ten levels; updateView indexes this array with level /
     * 10, clamped to 0..4.
     */
    private final static int[] levelColorRes = {
            R.color.ColorLevel0,
            R.color.ColorLevel1,
            R.color.ColorLevel2,
            R.color.ColorLevel3,
            R.color.ColorLevel4
    };

    public LevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public LevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LevelView(Context context) {
        super(context);
        initView(context);
    }


    /**
     * Clears the URL and both backgrounds before the scan, so values matched for an earlier type
     * do not carry over when no config matches the new one.
     */
    public void setLevel(int lv, int type, boolean small) {
        this.level = lv;
        this.type = type;
        this.small = small;
        this.imageUrl = null;

        this.background = 0;
        this.nightBackground = 0;

        List<OnlineConfig> cfgs = ConfigManager.getInstance().getConfigs("user_type");

        if (cfgs != null) {
            // The loop does not stop at the first match. When several configs share a type, the
            // last one's img_url wins, and a background is replaced only by a later non-empty,
            // parseable value.
            for (OnlineConfig config : cfgs) {
                Integer v = (Integer) config.data.getAdditionalPropertie("user_type");
                if (v != null && type == v.intValue()) {
                    imageUrl = (String) config.data.getAdditionalPropertie("img_url");

                    String s = (String) config.data.getAdditionalPropertie("background");
                    if (!CommonUtils.isEmpty(s)) {
                        // Config colours may omit the leading '#', so "ff8800" becomes "#ff8800".
                        // A value that Color.parseColor rejects is swallowed and leaves the colour
                        // at 0, which updateView treats as no configured background.
                        if (s.charAt(0) != '#') s = "#" + s;
                        try {
                            background = Color.parseColor(s);
                        } catch (Throwable e) {
                        }
                    }

                    s = (String) config.data.getAdditionalPropertie("night_background");
                    if (!CommonUtils.isEmpty(s)) {
                        if (s.charAt(0) != '#') s = "#" + s;
                        try {
                            nightBackground = Color.parseColor(s);
                        } catch (Throwable e) {
                        }
                    }

                }
            }
        }

        updateView();
    }


    /**
     * The layout is inflated into this view, and child 0 is the frame that updateView later
     * resizes and recolours.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.levelview, this, true);
        iconView = (SimpleDraweeView) findViewById(R.id.icon);
        textView = (TextView) findViewById(R.id.text);
        imageView = (ImageView) findViewById(R.id.image);
        ImageHelper.tintImageView(imageView);

        if (!isInEditMode()) {
            textView.setTypeface(AppContext.getInstance().defaultTypeface);
        }

        // mutate() gives this badge its own drawable state, so setColor here does not recolour
        // other badges loaded from the same resource.
        backgroundDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.shape_bg_level).mutate();
        getChildAt(0).setBackgroundDrawable(backgroundDrawable);

    }

    private void updateView() {


        // The frame size is set again on every update, so switching the small flag between
        // setLevel calls resizes the frame correctly.
        if (small) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getChildAt(0).getLayoutParams();
            lp.width = CommonUtils.dpToPxDefault(48);
            lp.height = CommonUtils.dpToPxDefault(17);
            getChildAt(0).setLayoutParams(lp);
        } else {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getChildAt(0).getLayoutParams();
            lp.width = CommonUtils.dpToPxDefault(20);
            lp.height = CommonUtils.dpToPxDefault(12);
            getChildAt(0).setLayoutParams(lp);
        }

        // Clears any colour filter left on the reused icon view by an earlier update.
        iconView.setColorFilter(null);

        // types 2, 3 and 4 show a badge image, type 1 shows "GM", the rest show the level
        if (type == 2) {
            // A colour of 0 leaves the frame unfilled, so only the badge image shows.
            backgroundDrawable.setColor(0);
            textView.setVisibility(GONE);

            iconView.setVisibility(GONE);
            imageView.setVisibility(VISIBLE);

            if (small) {
                imageView.setImageResource(R.drawable.lv_dalao_51);
            } else {
                imageView.setImageResource(R.drawable.lv_dalao_30);
            }

        } else if (type == 1) {
            backgroundDrawable.setColor(getContext().getResources().getColor(R.color.ColorGM));
            textView.setVisibility(VISIBLE);
            imageView.setVisibility(GONE);

            textView.setText("GM");

            if (small) {
                // These text sizes are raw pixels and are not scaled by density.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
                iconView.setImageDrawable(
                        VectorDrawableUtils.getTintedVector(R.drawable.icon_36_gm, R.color.ColorIconInvert));
                iconView.setVisibility(VISIBLE);
            } else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 21);
                iconView.setVisibility(GONE);
            }
        }
        else if (type == 3) {
            backgroundDrawable.setColor(0);
            textView.setVisibility(GONE);

            iconView.setVisibility(GONE);
            imageView.setVisibility(VISIBLE);

            if (small) {
                imageView.setImageResource(R.drawable.lv_v_51);
            } else {
                imageView.setImageResource(R.drawable.lv_v_30);
            }
        }
        else if (type == 4) {
            backgroundDrawable.setColor(0);
            textView.setVisibility(GONE);

            iconView.setVisibility(GONE);
            imageView.setVisibility(VISIBLE);

            if (small) {
                imageView.setImageResource(R.drawable.lv_critic_51);
            } else {
                imageView.setImageResource(R.drawable.lv_critic_30);
            }
        }


        else {

            // A configured background applies only to non-zero types. Type 0, or a colour that is
            // missing or unparseable, falls back to the level colour.
            if (type != 0 && background != 0) {

                int color = this.background;
                // 2 selects the night background
                if (AppCompatDelegate.getDefaultNightMode() == 2) {
                    color = this.nightBackground;
                }
                backgroundDrawable.setColor(color);

            } else {
                // Integer division groups levels by tens. Level 37 gives 3, and level 85 gives 8,
                // which is clamped to 4. Java division truncates toward zero, so level -5 gives 0,
                // and only levels of -10 or less reach the negative clamp.
                int pos = level / 10;
                if (pos > levelColorRes.length - 1) pos = levelColorRes.length - 1;
                else if (pos < 0) {
                    pos = 0;
                }
                backgroundDrawable.setColor(getContext().getResources().getColor(levelColorRes[pos]));
            }
            SpannableString ss = new SpannableString("Lv" + level);

            if (small) {

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iconView.getLayoutParams();
                lp.height = CommonUtils.dpToPxDefault(12);
                lp.width = CommonUtils.dpToPxDefault(12);
                iconView.setLayoutParams(lp);
                iconView.setVisibility(VISIBLE);
                // Without a config image URL the tinted level vector is shown; otherwise the icon
                // is loaded from that URL.
                if (CommonUtils.isEmpty(imageUrl)) {
                    ImageHelper.tintImageView(iconView);
                    iconView.setImageDrawable(
                            VectorDrawableUtils.getTintedVector(R.drawable.icon_36_lv, R.color.ColorIconInvert));

                } else {
                    ImageHelper.loadImageDefault(iconView, imageUrl);
                }
                // The span ranges follow the characters of "Lv" + level: index 0 is 'L', index 1
                // is 'v' and index 2 onward are the digits. For level 12 this gives 9 sp for "L",
                // 8 sp for "v" and 10 sp for "12".
                ss.setSpan(new AbsoluteSizeSpan(CommonUtils.spToPx(9), false), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ss.setSpan(new AbsoluteSizeSpan(CommonUtils.spToPx(8), false), 1, 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ss.setSpan(new AbsoluteSizeSpan(CommonUtils.spToPx(10), false), 2, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            } else {

                iconView.setVisibility(GONE);
                // These are the same three character ranges as in the small badge, at smaller
                // sizes.
                ss.setSpan(new AbsoluteSizeSpan(CommonUtils.spToPx(7), false), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ss.setSpan(new AbsoluteSizeSpan(CommonUtils.spToPx(6), false), 1, 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ss.setSpan(new AbsoluteSizeSpan(CommonUtils.spToPx(7), false), 2, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);


            }

            textView.setText(ss);
            textView.setVisibility(VISIBLE);
            // Hides the badge image, since an earlier update for type 2, 3 or 4 may have shown it.
            imageView.setVisibility(GONE);
        }


    }

}
