/*
 * Keeps one process-wide instance that loads five placeholder drawables from the application
 * resources on demand. Each getter loads its image on first use and returns that same Drawable
 * object on every later call.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;

/**
 * 缓存常用的图片资源. 
 */
public class DrawableCache {
    
    private static DrawableCache instance = null;
    
    /**
     * Created on the first call and returned unchanged afterwards.
     */
    public static DrawableCache getInstance() {
        if (instance == null) {
            instance = new DrawableCache();
        }
        return instance;
    }
    
    /**
     * Each field stays null until its getter first runs.
     */
    private Drawable pictureMiss1;
    private Drawable pictureMiss2;
    private Drawable bannerLoading;
    private Drawable userNoLogin;
    private Drawable iconMiss;
    
    /**
     * Because one object is shared, state set on it, such as bounds or alpha, is seen by every
     * caller of this getter.
     */
    public Drawable getPictureMiss1() {
        if (pictureMiss1 == null) {
            pictureMiss1 = AppContext.getInstance().getResources().getDrawable(R.drawable.picture_miss_01);
        }
        return pictureMiss1;
    }
    
    public Drawable getPictureMiss2() {
        if (pictureMiss2 == null) {
            pictureMiss2 = AppContext.getInstance().getResources().getDrawable(R.drawable.picture_miss_02);
        }
        return pictureMiss2;
    }
    
    public Drawable getBannerLoading() {
        if (bannerLoading == null) {
            bannerLoading = AppContext.getInstance().getResources().getDrawable(R.drawable.banner_loading);
        }
        return bannerLoading;
    }
    
    public Drawable getUserNoLogin() {
        if (userNoLogin == null) {
            userNoLogin = AppContext.getInstance().getResources().getDrawable(R.drawable.user_no_login);
        }
        return userNoLogin;
    }
    
    public Drawable getIconMiss() {
        if (iconMiss == null) {
            iconMiss = AppContext.getInstance().getResources().getDrawable(R.drawable.icon_miss);
        }
        return iconMiss;
    }
}
