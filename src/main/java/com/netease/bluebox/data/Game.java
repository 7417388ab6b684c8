/*
 * Holds one game's catalog data and its runtime download and install state, and links the two to
 * local storage. The game carries a map of packs, with a default pack used for sizes and versions
 * and a download pack chosen through setDownloadPack. The only runtime value kept in the SQLite
 * "game" table is the ignore-update choice, stored as JSON in the "runtime" column; initGameState
 * reads it back and then refreshes the APK status. The data package goes through
 * startDataPackageDownload and then unpackData. DownloadManager then calls OnDataUnpackPercent and
 * OnDataUnpackResult on this object, and on success may start the install and write data_status.
 */
package com.netease.bluebox.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommentItem;
import unnamed.GameDataManager;
import unnamed.GameDownloadManager;
import unnamed.DownloadManager;
import unnamed.FileNameUtils;
import unnamed.Logger;

/**
 * Being an UnpackListener lets unpackData pass this object to DownloadManager, so unpack progress
 * and results come back to the same game.
 */
public class Game implements Serializable, DownloadManager.UnpackListener {
    private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 until set; it is the row key in the game table and is bound into every SQL
	 * statement here.
	 */
	public int id = -1;//游戏ID
	private String mName = ""; //游戏名

    /**
     * Data package states, held in mDataStatus and written to the data_status column.
     */
    public final static int DATAPACKAGE_NULL = 0;
	public final static int DATAPACKAGE_DOWNLOADING = 1;
	public final static int DATAPACKAGE_UNPACKING = 2;
	public final static int DATAPACKAGE_UNPACKED = 3;
	public final static int DATAPACKAGE_ERROR = 4;
	
	/**
	 * Values that mBetaStatus takes.
	 */
	public static final int BETA_STATUS_NOT_TEST = 0;
    public static final int BETA_STATUS_TESTING = 1;
    public static final int BETA_STATUS_COMING_SOON = 2;
    public static final int BETA_STATUS_FINISHED = 3;

    public boolean isShowRating = true;//是否显示评分
	public String advice;


	public String category = ""; //分类信息: 休闲益智等
	public int mBetaStatus = BETA_STATUS_NOT_TEST;
	public String mBetaTypeString = null;
	public int mQuota = -1; //beta游戏名额
	public String mBetaDescription;
	public boolean mIsIOS = false;//是否为iOS游戏

	public String updateInfo; //游戏更新信息

	public float downloadSpeed = 0; //下载速度

	/**
	 * Both are cleared to "" by resetDownloadState; dataLocalUri is the source path that
	 * unpackData hands to DownloadManager.
	 */
	public String apkLocalUri = "";//拍下来的游戏apk包本地路径,用于下载完成后的安装操作.
	public String dataLocalUri = "";//拍下来的游戏data包本地路径,用于下载完成后的安装操作.

	public String mShortReview = "";

	public int hot_id = -1;//热门ID
	public String hotlist_tagimg = "";
	public String hotlist_brief;
	public String hotlist_feature;
	public String hotlist_publist_time;

	//上架游戏信息
	public int reservationCount = 0; //上架游戏预约人数
	public boolean isVertical = false;
    public float ratingAvarage = 0; //评分
    public int downloadTimes = 0; //下载人数
    public float score = 0;//推荐游戏的推荐指数
    public User recommendUser = null;
	public String mShareContent = null;
	public String topic_brief;
	public String shareUrl;
	public User editor;
	public Map<Integer, Integer> ratingMap;
	public String editorComment; //编辑推荐语
	
	public boolean isPublished = true;


	
    public boolean isPaidGame=false; // 是否为付费游戏
    public boolean isAuthorizedGame=false;// 是否为授权游戏

	/**
	 * Download status 7 is the same value OnDataUnpackResult requires before it starts an
	 * automatic install.
	 */
	public boolean isDownloadVerified() {
		return (mDataStatus.getDownloadStatus() == 7);
	}

	public boolean isPaid() {
		return GameDataManager.getInstance().isPaidGame(id);
	}

	/**
	 * The pack values are scanned by hasMismatchedInstalledPack to match the installed
	 * fingerprint; m_defaultPack feeds the size and version getters, and m_downloadPack is the one
	 * whose flags decide auto-install.
	 */
	public TreeMap<Integer, GamePack> mPacks;
	public GamePack m_defaultPack;
	public GamePack m_downloadPack;

	private ArrayList<String> mTags;
	public ArrayList<GameVideo> mVideos;

	/**
	 * Empty until createDownloadUuid derives a name from id, or setDownloadUuid supplies one.
	 */
	private String mDownloadUuid = "";// for download
	private long updateAt = 0;
	/**
	 * Starts true, so a game counts as needing an update until setUpdateAt receives a timestamp
	 * that is not newer.
	 */
	private boolean isNeedUpdate = true;

	public boolean isHot = false;
	public boolean isNew = false;
	public boolean is2x = false;
	public boolean is3x = false;

	public String mImageIcon;// 图标地址
	public String mImageCover;
	public String BgImgUrl;
	public String mHotImage;

	public long updateTime;
	public long publish_time;

	public String detail; //游戏介绍
	public String developer; //游戏开发者
	public long[] download_ids;
	public String awards;
	public int comment_count;
	
	//---以下为运行时状态---
    public DataControl.DataStatus mDataStatus = new DataControl.DataStatus(); //游戏状态,下载和安装都在这里
    
	/**
	 * 0 means no choice made, 1 means ignore and 2 means do not ignore, as written by
	 * ignoreUpdate; it is kept in the runtime JSON.
	 */
	private int mIgnoreUpdate = 0; //忽略更新
//---运行时状态完---

	public ArrayList<ImageFile> mScreens = new ArrayList<ImageFile>();
	public ArrayList<ImageFile> mHotImageList = new ArrayList<ImageFile>();
	public ArrayList<ImageFile> mHotImageDetailList = new ArrayList<ImageFile>();
	
	public int pauseReason;
	public GamePayExtendInfo payExtendInfo;

	// Rejects a pack whose minimum SDK version is above the device's
	public boolean setDownloadPack(GamePack pack) {
		// A null pack passes this check and clears the download pack; on rejection the previous
		// pack stays in place.
		if (pack != null && !pack.isSupportSdkVersion()) {
			return false;
		}
		m_downloadPack = pack;
		return true;
	}

	public int getPackNum() {
		return (mPacks == null) ? 0 : mPacks.size();
	}

	//得到游戏默认包的总包大小
	public long getDefaultPackageSize() {
		return (m_defaultPack == null) ? 0 : m_defaultPack.getTotalSize();
	}

	//得到游戏的更新包体积大小.
	public long getUpdatePackageSize() {
		// Counts what is left to fetch for the default pack and returns 0 when there is no default
		// pack or the APK status is 4.
		long size = 0;
		
		if (m_defaultPack != null && mDataStatus.getAPKStatus() != 4) {
			// Example: an apk of 50 with a data file of 200 and no expansion gives 250.
			size += m_defaultPack.mApkSize.intValue();	
			
			if (!m_defaultPack.isExpansionMode()) {
				// A pack without data_size (apk only) adds nothing here.
				size += m_defaultPack.mDataSize == null ? 0 : m_defaultPack.mDataSize;		
			} else {
				// The main file and the patch file are each checked against the same obb directory
				// of the default package, and each one adds its size only if it still needs
				// downloading.
				String destPath = DownloadManager.getObbPathFor(m_defaultPack.mPackageName);
				if (DownloadManager.expansionNeedsDownload(m_defaultPack.expansion_main,destPath)){
					size += m_defaultPack.expansion_main.size;
				}
				if (DownloadManager.expansionNeedsDownload(m_defaultPack.expansion_patch,destPath)){
					size += m_defaultPack.expansion_patch.size;
				}
			}			
		}
		
		return size;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		if (name != null) {
		    mName = name;
		}
	}

    public String GetDefaultPackageName() {
        return (m_defaultPack == null) ? null:m_defaultPack.mPackageName;
    }
    public String GetDefaultPackageFingerprint() {
        return m_defaultPack.mFingerprint;
    }
	public String GetDefaultPackageOriFingerprint() {
		return m_defaultPack.mOriFingerprint;
	}
    public int GetDefaultPackageVersionCode(){
        return (m_defaultPack == null) ? 0 : m_defaultPack.mVersionCode.intValue(); 
    }
    public String GetDefaultPackageVersion() {
        // "无" is the text shown when there is no default pack.
        return (m_defaultPack == null) ? "无":m_defaultPack.mVersionName;
    }

    public String getCurrentPackageVersion(){
    	String version = "无";
    	if(m_defaultPack==null){
    		return version;
    	}
    	// The version comes from the installed item's getUrl, but only while that item is enabled;
    	// a missing or disabled install gives "无".
    	CommentItem item = DownloadManager.getInstance().getInstalledPackage(m_defaultPack.mPackageName);
    	if(item==null){
    		return version;
    	}
    	if(item.enabled){
    		version = item.getUrl();
    	}
    	return version;
    }
    
    public boolean canDetail() {
        // Only published Android games outside the "tool" category open a detail view.
        return isPublished && !mIsIOS && !"tool".equals(category);
    }
    
    public boolean canBeCollected() {
        return !"beta".equals(category);
    }

	public boolean isBetaGame() {
		return "beta".equals(category);
	}

	public boolean isReservationGame() {
		return "reservation".equals(category);
	}
    
    public String getShareTitle() {
        if (isReservationGame()) {
            return String.format(Locale.CHINA, "%s（预约进行中）-游品位，发现你的游戏品位", getName());
        } else if (Float.isNaN(ratingAvarage) || Float.isInfinite(ratingAvarage) || ratingAvarage < 0 || (ratingAvarage - 0)<0.001f) {
            return String.format(Locale.CHINA, "%s（暂无评分 %d人下载）-游品位，发现你的游戏品位", getName(), downloadTimes);
        } else {
            return String.format(Locale.CHINA, "%s（%.1f分 %d人下载）-游品位，发现你的游戏品位", getName(), ratingAvarage, downloadTimes);
        }
    }
    
	public void createDownloadUuid() {
		mDownloadUuid = FileNameUtils.generateFileName(id);
	}

	public String getDownloadUuid() {
		return mDownloadUuid;
	}

    public void setDownloadUuid(String uuid) {
        mDownloadUuid = uuid;
	}
	
	public boolean isNeedUpdate() {
		return isNeedUpdate;
	}

	public void setUpdateAt(long updateAt) {
        // Only a strictly newer timestamp sets the flag. With 100 stored, passing 100 clears it,
        // and the value is stored either way, so an older timestamp lowers updateAt.
        if (updateAt > this.updateAt) {
            isNeedUpdate = true;
        } else {
            isNeedUpdate = false;
        }

		this.updateAt = updateAt;
	}

	public String GetIconURI() {
		return mImageIcon;
	}
	public void SetIconURI(String iconURI) {
		if (iconURI != null) {
		    mImageIcon = iconURI;
		}
	}

	public String GetCategoryURI() {
		return mImageCover;
	}

	public int getDownloadCount() {
		return downloadTimes;
	}

	public ArrayList<String> GetTags() {
		return mTags;
	}

	public void setTags(ArrayList<String> tags) {
		mTags = tags;
	}

	//---游戏状态相关---


	public void initGameState() {
		// The saved ignore choice is restored first, and then the install status is fetched again
		// from DownloadManager.
		loadFromDatabase();
		updateApkStatus();
	}

	public void updateApkStatus() {
		int apkStatus = DownloadManager.getInstance().getInstallStatus(this);
		mDataStatus.setAPKStatus(apkStatus, true);
	}
	
    public boolean isIgnoreUpdate() {
        // When the installed build matches a non-default pack, updates are ignored unless the user
        // chose 2, so the initial 0 counts as ignoring; otherwise only an explicit 1 ignores.
        if (hasMismatchedInstalledPack()) {
            return mIgnoreUpdate != 2;
        } else {
            return mIgnoreUpdate == 1;
        }
        
    }

	//找已安装APK(能找到就表示安装)和本地Pack的fingerprint不同。
	private boolean hasMismatchedInstalledPack() {
		// True only when the installed package is enabled, its fingerprint (getTitle) equals some
		// pack's fingerprint, and it equals neither the default pack's fingerprint nor its
		// original fingerprint.
		boolean result = false;

		if (m_defaultPack != null) {
			CommentItem item = DownloadManager.getInstance().getInstalledPackage(m_defaultPack.mPackageName);
			if (item != null && item.enabled && mPacks != null && mPacks.size() > 0) {
				if (item.getTitle() != null) {

					boolean isInPack = false;
					// The loop keeps going after a match; a single hit is enough to set isInPack.
					for (Map.Entry<Integer, GamePack> entry : mPacks.entrySet()) {
						if (item.getTitle().equals(entry.getValue().mFingerprint)) {
							isInPack = true;
						}
					}

					if (isInPack) {
						if (!item.getTitle().equals(GetDefaultPackageFingerprint())
								&& !item.getTitle().equals(GetDefaultPackageOriFingerprint())){
							result = true;
						}
					}
				}
			}
		}

		return result;
	}

    public void ignoreUpdate(boolean ignore) {
    	// ignore maps to 1 and not ignore maps to 2; a call that does not change the value skips
    	// the status refresh, the database write and the notification.
    	int value = ignore ? 1 : 2;
        if (mIgnoreUpdate != value) {
        	mIgnoreUpdate = value;
            // The status is refreshed before it is saved and before listeners are told, so they
            // see the new value.
            updateApkStatus();
            saveToDatabase();
            
        	GameDataManager.getInstance().onGameStatusChanged(this);
        }
    }

	public void startDataPackageDownload() {
		// The unpack percent is set to -1 while downloading; the data_status column is then
		// updated in place, which writes nothing if this id has no row yet.
		mDataStatus.setDataPackageStatus(DATAPACKAGE_DOWNLOADING, false);
		mDataStatus.setDataUnpackPercent(-1, true);

		String strSQL = "UPDATE game SET data_status = ? WHERE id = ?";
		String[] bindArgs = new String[] {
				String.valueOf(DATAPACKAGE_DOWNLOADING), String.valueOf(id)
			};

		GameDataManager.getInstance().getWritableDatabase().execSQL(strSQL, bindArgs);
	}

	@Override
	public void OnDataUnpackPercent(int gameId, int percent) {
		mDataStatus.setDataUnpackPercent(percent, true);
	}

	@Override
	public void OnDataUnpackResult(int gameId, int result, String uri) {
		// A result of 0 is success; any other value marks the package as an error and writes
		// nothing to the database.
		switch (result) {

		case 0:

			mDataStatus.setDataUnpackPercent(100, false);
			mDataStatus.setDataPackageStatus(DATAPACKAGE_UNPACKED, true);//set DataPackageStatus

			// An automatic install needs download status 7, an APK status other than 4, and the
			// unpacked state that was just set.
			if (mDataStatus.getDownloadStatus() == 7 &&
				mDataStatus.getAPKStatus() != 4 &&
				mDataStatus.getDataPackageStatus() == DATAPACKAGE_UNPACKED) {//if enableAutoInstall

				boolean autoInstall = (m_downloadPack.downloadflag & GamePack.FLAG_NO_AUTO_INSTALL) == 0;
				if (autoInstall) {
				    m_downloadPack.downloadflag &= ~GamePack.FLAG_NO_AUTO_INSTALL;
				    // The download pack is saved before the install starts.
				    GameDownloadManager.getInstance().saveDownloadPack(this);
				    DownloadManager.getInstance().startInstall(this, null);
				}
			}

			// The row is chosen by the callback's gameId, not by this.id.
			String strSQL = "UPDATE game SET data_status = ? WHERE id = ?";
			String[] bindArgs = new String[] {
				String.valueOf(mDataStatus.getDataPackageStatus()), String.valueOf(gameId)
			};
			GameDataManager.getInstance().getWritableDatabase().execSQL(strSQL, bindArgs);
			break;

		default:
			mDataStatus.setDataPackageStatus(DATAPACKAGE_ERROR, true);
			break;
		}

	}

	public void unpackData() {
		// The state is set to unpacking before the work is handed over; the outcome arrives
		// through OnDataUnpackPercent and OnDataUnpackResult.
		mDataStatus.setDataPackageStatus(DATAPACKAGE_UNPACKING, true);
		DownloadManager.getInstance().unpackData(id, dataLocalUri, this);
	}

	public void resetDownloadState() {
		// The download ids go back to -1, speed, bytes and percent go to zero, the status goes to
		// 0 and the local paths are cleared; the packs themselves stay.
		if (m_downloadPack != null) {
			m_downloadPack.resetDownloadId();
		}
		
		downloadSpeed = 0.0f;
		mDataStatus.setDownloadBytesSoFar(0L, false);
		mDataStatus.setDownloadPercent(0, false);
		mDataStatus.setDownloadStatus(0, true);

		apkLocalUri = "";
		dataLocalUri = "";
	}

	private String toRuntimeJson() {
		// The JSON holds only the ignore choice, for example {"ignoreUpdate":1}.
		JSONObject jo = new JSONObject();

		try {
			jo.put("ignoreUpdate", mIgnoreUpdate);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jo.toString();
	}

	private void restoreRuntimeJson(String json) {
		try {

			JSONObject jo = new JSONObject(json);

			// A missing or null key leaves mIgnoreUpdate as it was; a parse error is printed and
			// also leaves it as it was.
			if (!jo.isNull("ignoreUpdate")) {
				mIgnoreUpdate = jo.getInt("ignoreUpdate");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void putRuntimeFields(Game game, ContentValues cv) {
		// Only id and runtime are set, so other columns of an existing row stay as they are.
		cv.put("id", game.id);
		cv.put("runtime", game.toRuntimeJson());
	}

	private void saveToDatabase() {
		SQLiteDatabase db = GameDataManager.getInstance().getWritableDatabase();

        try {
            // Insert the row if the game is new, then store its runtime status
            {
                ContentValues cv = new ContentValues();
                putRuntimeFields(this, cv);
                String[] args = new String[] { String.valueOf(id) };
                // If the row is new, the insert creates it; if the id already exists, the insert
                // is skipped and the update rewrites runtime. Any exception is printed and
                // swallowed.
                db.insertWithOnConflict("game", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                db.update("game", cv, "id = ?", args);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	private void loadFromDatabase() {

		Cursor cursor = null;
        try {
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			String base_table = "game";
			builder.setTables(base_table);
			
			String[] columnsToReturn = new String[] {
				"runtime"
			};

			String sql = "id=?";
			String[] bindArgs = new String[] { Integer.toString(id) };

			// The query reads the runtime column of this id's row; with no row the in-memory
			// fields stay as they are. Errors are logged, and the cursor is always closed in
			// finally.
			cursor = builder.query(
                GameDataManager.getInstance().getWritableDatabase(),
                columnsToReturn,
                sql,
                bindArgs,
                null, null, null
			);
			
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					restoreRuntimeJson(cursor.getString(cursor.getColumnIndex("runtime")));
				}
			}
        } catch (Throwable throwable) {
            Logger.log("db error:" + throwable.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }		
        }
    }
}
