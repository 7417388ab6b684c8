/*
 * Describes one downloadable variant of a game, mapped from JSON by Jackson, which ignores unknown
 * keys and leaves null fields out when writing. A variant is an apk plus either a data file or
 * expansion main and patch files. isExpansionMode picks which of the two getTotalSize counts,
 * while the downloadflag bits pick which parts getDownloadSize counts. The runtime download ids
 * start at -1 and resetDownloadId puts them back, and setUrls swaps in URLs from paid info.
 */
package com.netease.bluebox.data;

import android.net.Uri;
import android.os.Build;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.DownloadManager;
import unnamed.PaidInfo;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GamePack implements Serializable {
    
	private static final long serialVersionUID = 1L;
    
    @JsonProperty("id")
    public Integer mId;
    @JsonProperty("has_ad")
    public Boolean mIsHasAd = false;
    @JsonProperty("fingerprint")
    public String mFingerprint ="";
    @JsonProperty("gid")
    public Integer mGid;
    @JsonProperty("cdn_apk_url")
    public String mApkDownloadUrlCdn;
    @JsonProperty("cdn_data_url")
    public String mDataDownloadUrlCdn;
    @JsonProperty("data_url")
    public String mDataDownloadUrl;
    @JsonProperty("data_size")
    public Long mDataSize;
    /**
     * A default of 0 lets every device pass isSupportSdkVersion.
     */
    @JsonProperty("min_sdk")
    public Integer mMinSdkVersion =0;
    @JsonProperty("tags")
    public List<String> mTags =new ArrayList<String>();
    @JsonProperty("size")
    public Integer mApkSize =0;
    @JsonProperty("version")
    public Integer mVersionCode =-1;
    @JsonProperty("warn_msg")
    public String mWarningMsg ="";
    /**
     * 65535 is used when the JSON has no priority.
     */
    @JsonProperty("priority")
    public Integer mPriority =65535;
    @JsonProperty("need_vpn")
    public Boolean mIsNeedVPN =false;
    @JsonProperty("opengl_version")
    public Integer mOpenglVersion =-1;
    @JsonProperty("ptype")
    public String mDisplayName;
    @JsonProperty("package_name")
    public String mPackageName;
    @JsonProperty("download_url")
    public String mApkDownloadUrl;
    @JsonProperty("origin_fingerprint")
    public String mOriFingerprint = "";
    @JsonProperty("version_name")
    public String mVersionName;
    @JsonProperty("updated_at")
    public Long updatedAt;
    
    /**
     * public flags
     */
    public static final int FLAG_DOWNLOAD_APK = 0x00000001;
    public static final int FLAG_DOWNLOAD_DATA = 0x00000002;
    public static final int FLAG_DOWNLOAD_EXPANSION_MAIN = 0x00000004;
    public static final int FLAG_DOWNLOAD_EXPANSION_PATCH = 0x00000008;
    public static final int FLAG_REPLACE_EXPANSION_MAIN = FLAG_DOWNLOAD_EXPANSION_MAIN | 0x00004000;
    public static final int FLAG_REPLACE_EXPANSION_PATCH = FLAG_DOWNLOAD_EXPANSION_PATCH | 0x00008000;

    public static final int FLAG_COPY_EXPANSION_MAIN = 0x00004000;
    public static final int FLAG_COPY_EXPANSION_PATCH = 0x00008000;
    public static final int FLAG_NO_NOTICE = 0x00000080;
    public static final int FLAG_NO_AUTO_INSTALL = 0x00000100;
    public static final int FLAG_ISWIFIONLY = 0x00000200;

    public static final int FLAG_DOWNLOAD_NULL = 0;

    /**
     * The CDN bits, 0x400 to 0x2000, do not overlap the download bits.
     */
    public static final int FLAG_APK_CDN = 0x00000400;
    public static final int FLAG_DATA_CDN = 0x00000800;
    public static final int FLAG_EXPANSION_MAIN_CDN = 0x00001000;
    public static final int FLAG_EXPANSION_PATCH_CDN = 0x00002000;
    
    //public fields
    
    public long apkDownloadId = -1;
    public long dataDownloadId = -1;
    public int downloadflag = FLAG_DOWNLOAD_NULL;
    
    @JsonProperty("expansion_main")
    public Expansion expansion_main;

    @JsonProperty("expansion_patch")
    public Expansion expansion_patch;

    public long getDownloadSize() {
        // Adds the size of each part whose bit is set; expansion bits count only when that
        // expansion exists. Example: APK|EXPANSION_MAIN with an apk of 30 and a main file of 500
        // gives 530.
        long size = 0;
        
        if ((downloadflag & FLAG_DOWNLOAD_APK) != 0)
            size += mApkSize;
        if ((downloadflag & FLAG_DOWNLOAD_DATA) != 0)
            size += mDataSize;
        if ((downloadflag & FLAG_DOWNLOAD_EXPANSION_MAIN) != 0 &&
                expansion_main != null)
            size += expansion_main.size;
        if ((downloadflag & FLAG_DOWNLOAD_EXPANSION_PATCH) != 0 &&
                expansion_patch != null)
            size += expansion_patch.size;
        
        return size;
    }
    
    public long getTotalSize() {
        long total = 0;
        
        // In expansion mode mDataSize is ignored; otherwise a null data size counts as 0, so an
        // apk of 30 with no data gives 30.
        if (isExpansionMode()) {
            // The cast makes the whole sum long arithmetic.
            total = (long)mApkSize + (expansion_main == null ? 0 : expansion_main.size)
                    + (expansion_patch == null ? 0 : expansion_patch.size);
        } else {
            total = (long)mApkSize + (mDataSize == null ? 0 : mDataSize);
        }
        
        return total;
    }
    
    public boolean isExpansionMode() {
        // Needs a main expansion that reports isExist; a patch on its own does not make expansion
        // mode.
        return expansion_main != null && expansion_main.isExist();
    }

    public boolean isSupportSdkVersion(){
    	// Compared with the API level of the running device.
    	return Build.VERSION.SDK_INT >= mMinSdkVersion;
    }
    
    public void resetDownloadId() {
        apkDownloadId = -1;
        dataDownloadId = -1;
        if (expansion_main != null) {
            expansion_main.downloadId = -1;
        }
        if (expansion_patch != null) {
            expansion_patch.downloadId = -1;
        }
    }
    
    public void setUrls(PaidInfo paidInfo) {
        // The apk and data URLs are always replaced, the expansion URLs only when those objects
        // exist; paidInfo and its paidUrl must be non-null.
        mApkDownloadUrl = paidInfo.paidUrl.apkUrl;
        mDataDownloadUrl = paidInfo.paidUrl.dataUrl;
        
        if (expansion_main != null) {
            expansion_main.url = paidInfo.paidUrl.obbMainUrl;
        }
        if (expansion_patch != null) {
            expansion_patch.url = paidInfo.paidUrl.obbPatchUrl;
        }
    }
    public String getExpansionMainUri(){
    	// Returns a file URI for the package's obb directory plus "/" plus the expansion name, or
    	// null when there is no main expansion.
    	String uri = null;
    	if(expansion_main !=null){
    		String path= DownloadManager.getInstance().getObbPathFor(mPackageName) + "/" + expansion_main.name;
    		File file = new File(path);
    		if(file!=null){
    			uri = Uri.fromFile(file).toString();
    		}
    	}
    	return uri;
    }
    public String getExpansionPatchUri(){
    	// Same as the main file, built for the patch expansion; null when there is none.
    	String uri = null;
    	if(expansion_patch !=null){
    		String path= DownloadManager.getInstance().getObbPathFor(mPackageName) + "/" + expansion_patch.name;
    		File file = new File(path);
    		if(file!=null){
    			uri = Uri.fromFile(file).toString();
    		}
    	}
    	return uri;
    }
}
