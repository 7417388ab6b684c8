/*
 * Keeps download-related state for items, tells registered listeners when it changes, and runs a
 * periodic cleanup of download tasks. The singleton holds the application context and, once
 * startTimer is called, a timer whose task asks GameDownloadManager to clean up its tasks. Each
 * DataStatus collects change bits from its setters and calls its listeners only when a setter
 * passes needNotify true. registerListener ties a listener to one status through weak references
 * kept both in a global holder list and in the status, and unregisterListener undoes both links.
 */
package com.netease.bluebox.data;

import android.content.Context;

import com.netease.bluebox.AppContext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.GameDownloadManager;

/**
 * 数据总管：管理状态监听，并执行周期更新的操作
 */
public class DataControl {

    private static DataControl instance = null;

    private Context context = null;



    private Timer timer = null;
    public static DataControl getInstance(){
        if(instance == null){
            instance = new DataControl();
        }
        return instance;
    }
    
    private DataControl(){
        context = AppContext.getInstance();
    }

    /**
     * стартовое время обновлений - раз в 200 милисекунд
     */
    public void startTimer(){
        // A daemon timer, so it does not keep the process alive; the first run starts at once.
        timer = new Timer(true);
        timer.schedule(new RefreshTask(),0,200);
    }
    
    /**
     * State of one downloadable item; each setter records a change as a bit in mStatusChangeFlag:
     * 1 download status, 2 percent or bytes, 4 APK status, 8 data package status, 0x10 unpack
     * percent, 0x20 collected, 0x40 paid, 0x80 anything else. With needNotify false, setters only
     * collect bits, so a caller can batch changes and pass true on the last one. For example,
     * setDownloadStatus(3,false) on status 0, then setDownloadPercent(50,true) from 0, leaves the
     * flag at 3 and fires one callback.
     */
    public static class DataStatus implements Serializable{
        /**
         * статус, показывающий, был ли изменен статус с
         * последнего оповещения слушателей, если да, то почему
         * 
         * 用bit位来保存值，每一位表示一个status标志位
         */
        public int mStatusChangeFlag = 0;

        /**
         * состояние скачивания 下载状态
         */
        private int mDownloadStatus = 0;

        /**
         * здесь хранится состояние обновления аркивния 当前APK安装包状态, 默认为无效
         */
        private int mAPKStatus = -1;
        
        /**
         * здесь хранится состояние обновления datapkg 当前dataPack包状态
         */
        private int mDataPackageStatus = 0;

        /**
         * здесь хранится для изменения в прошлом состоянии соответствующих загрузки 之前的下载状态
         */
        public int mOldDownloadStatus = -1;

        /**
         * здесь хранится для изменения в прошлом состоянии соответствующих обновления апк - АПК设置为无
         */
        public int mOldAPKStatus = -1;
        
        /**
         * here's to change in the past state corresponding upgrades datapkg
         * 之前的dataPack包状态
         */
        public int mOldDataPackageStatus = 0;

        /**
         * распаковка пакета процентов загрузки обновлений
         */
        private int mDataUnpackPercent = 0;
        
        /**
         * процесс скачивания данных процент
         * 数据下载百分比
         */
        private int mDownloadPercent = 0;

        /**
         * 已下载的bytes
         */
        private long mDownloadBytesSoFar = 0;
        
        /**
         * собран ли
         * 是否被收藏，没有收藏则为未收藏状态
         */
        private boolean mIsCollected = false;

        private transient List<WeakReference<DataListener>> mListeners = new ArrayList<WeakReference<DataListener>>();

        /**
         * The listener list is transient and field initializers do not run on deserialization, so
         * without this the list would be null and addListener would fail.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            mListeners = new ArrayList<WeakReference<DataListener>>();
        }

        /**
         * The same WeakReference object must later be passed to removeListener, because
         * WeakReference keeps Object's identity equals and a fresh reference to the same listener
         * would not match.
         */
        public synchronized void addListener(WeakReference<DataListener> listener) {
                mListeners.add(listener);
        }
        
        public synchronized void removeListener(WeakReference<DataListener> listener) {
                mListeners.remove(listener);
        }
        
        /**
         * Listeners whose referent has been collected are skipped but stay in the list. Callbacks
         * run while this status is locked, and the flag is reset only after every live listener
         * has been called, so listeners can read it to learn what changed.
         */
        private synchronized void notifyListeners() {
            if(mStatusChangeFlag != 0) {
                for(WeakReference<DataListener> reference : mListeners) {
                    DataListener listener = reference.get();
                    if(listener != null) {
                        listener.onStatusChanged(this);
                    }
                }
                mStatusChangeFlag = 0;
            }
        }

        
        public int getDownloadStatus(){
            return mDownloadStatus;
        }

        public void setDownloadStatus(int status,boolean needNotify){
            // The old value is overwritten even when the status is unchanged, so after a repeated
            // call mOldDownloadStatus equals the current status.
            mOldDownloadStatus = mDownloadStatus;
            mDownloadStatus = status;
            if(mOldDownloadStatus != mDownloadStatus){
                mStatusChangeFlag |= 1;
            }
            if(needNotify){
                notifyListeners();
            }
        }

        public int getAPKStatus(){
            return mAPKStatus;
        }

        public void setAPKStatus(int status,boolean needNotify){
            mOldAPKStatus = mAPKStatus;
            mAPKStatus = status;
            if(mOldAPKStatus != mAPKStatus){
                mStatusChangeFlag |= 4;
            }
            if(needNotify){
                notifyListeners();
            }
        }

        public int getDataPackageStatus(){
            return mDataPackageStatus;
        }

        public void setDataPackageStatus(int status,boolean needNotify){
            mOldDataPackageStatus = mDataPackageStatus;
            mDataPackageStatus = status;
            if(mOldDataPackageStatus != mDataPackageStatus){
                mStatusChangeFlag |= 8;
            }
            if(needNotify){
                notifyListeners();
            }
        }

        public void updatePaidStatus(boolean needNotify){
            // Set unconditionally, since no paid value is stored here to compare against.
            mStatusChangeFlag |= 0x40;
            if(needNotify){
                notifyListeners();
            }
        }

        public int getDataUnpackPercent(){
            return mDataUnpackPercent;
        }

        public void setDataUnpackPercent(int percent,boolean needNotify){
            // Only the bit depends on the comparison; the value is stored either way, and
            // notifying with no bits set calls nobody.
            if(percent != mDataUnpackPercent){
                mStatusChangeFlag |= 0x10;
            }
            mDataUnpackPercent = percent;
            if(needNotify){
                notifyListeners();
            }
        }

        public int getDownloadPercent(){
            return mDownloadPercent;
        }

        public void setDownloadPercent(int percent,boolean needNotify){
            if(percent != mDownloadPercent){
                mStatusChangeFlag |= 2;
            }
            mDownloadPercent = percent;
            if(needNotify){
                notifyListeners();
            }
        }

        public long getDownloadBytesSoFar(){
            return mDownloadBytesSoFar;
        }

        public void setDownloadBytesSoFar(long bytes,boolean needNotify){
            // Shares bit 2 with the download percent, so the flag alone cannot tell the two
            // changes apart.
            if(bytes != mDownloadBytesSoFar){
                mStatusChangeFlag |= 2;
            }
            mDownloadBytesSoFar = bytes;
            if(needNotify){
                notifyListeners();
            }
        }
        
        public boolean getIsCollected(){
            return mIsCollected;
        }
        
        public void setIsCollected(boolean isCollected,boolean needNotify){
            if(mIsCollected != isCollected){
                mStatusChangeFlag |= 0x20;
            }
            mIsCollected = isCollected;
            if(needNotify){
                notifyListeners();
            }
        }

        public void setOthersChanged(boolean needNotify){
            mStatusChangeFlag |= 0x80;
            if(needNotify){
                notifyListeners();
            }
        }
        
        public void updateDownloadStatus(GameDownloadManager.NetworkSpeedRecord network){
            // A null record resets bytes, percent and status to 0 with a single notification from
            // the last setter; statuses 7 and 8 freeze bytes and percent as well.
            if(network == null) {
                setDownloadBytesSoFar(0, false);
                setDownloadPercent(0, false);
                setDownloadStatus(0, true);
            }
            else if(mDownloadStatus == 8 || mDownloadStatus == 7) {
                //DO NOTHING
            }
            else
            {
                // Example: totalBytes 500 with maxSpeed 1000 and elapsedMillis 200 gives base
                // 1000, ratio 0.5 and a stored percent of 50. A base of 0 gives infinity, which is
                // clamped to 1, or NaN when totalBytes is also 0; NaN passes both clamps and casts
                // to 0.
                long base = Math.max(network.maxSpeed, network.elapsedMillis);

                float percent = network.totalBytes / (float)base;
                if(percent > 1.0f){
                    percent = 1.0f;
                }
                if(percent < 0){
                    percent = 0;
                }

                // pick the highest-priority network state among the samples: 16, then 4, 2, 1, 8
                int currentStatus = -1;
                // Samples outside these five values change nothing, and an empty or unmatched list
                // leaves -1, which maps to status 0 below. For example, samples 8, 2, 1 end at 2,
                // which becomes download status 1.
                for (int currentSpeed : network.speedSamples) {
                    if (currentSpeed == 16) {
                        currentStatus = 16;
                    }

                    if (currentSpeed == 4 && currentStatus != 16) {
                        currentStatus = 4;
                    }

                    if (currentSpeed == 2 && currentStatus != 16 && currentStatus != 4) {
                        currentStatus = 2;
                    }

                    if (currentSpeed == 1 && currentStatus != 16 && currentStatus != 4 && currentStatus != 2) {
                        currentStatus = 1;
                    }

                    if (currentSpeed == 8 && currentStatus != 16 && currentStatus != 4 && currentStatus != 2 && currentStatus != 1) {
                        currentStatus = 8;
                    }
                }

                // map the network state to a download status
                int status = 0;
                switch(currentStatus) {
                    case 8:
                        status = 4;
                        break;
                    case 2:
                        status = 1;
                        break;
                    case 1:
                        status = 3;
                        break;
                    case 4:
                        status = 2;
                        break;
                    case 16:
                        status = 5;
                        break;
                    default:
                        break;
                }
                // Only the final setter notifies, so listeners receive the status, bytes and
                // percent changes in one callback.
                setDownloadStatus(status,false);
                setDownloadBytesSoFar(network.totalBytes, false);
                setDownloadPercent((int) (100 * percent), true);
            }

        }
    }

    /**
     * Removes every holder whose listener is the same object, including repeated registrations,
     * and detaches each from its status if that status has not been collected.
     */
    public synchronized void unregisterListener(DataListener listener){
        if(listener == null){
            return;
        }
        Iterator<ListenerHolder> iter = listeners.iterator();
        while(iter.hasNext()){
            ListenerHolder holder = iter.next();
            if(holder.listenerRef.get() == listener){
                DataStatus status = holder.statusRef.get();
                if(status != null){
                    status.removeListener(holder.listenerRef);
                }
                iter.remove();
            }
        }
    }

    public synchronized void registerListener(DataListener listener,DataStatus status){
        if(listener == null || status == null){
            return;
        }
        // The holder and the status share one WeakReference to the listener, which lets
        // unregisterListener remove it from the status later; neither list keeps the listener or
        // the status alive.
        ListenerHolder holder = new ListenerHolder(status,listener);
        listeners.add(holder);
        status.addListener(holder.listenerRef);
    }

    public interface DataListener {

        public void onStatusChanged(DataStatus dataStatus);
    }

    class ListenerHolder {
        public WeakReference<DataStatus> statusRef;
        public WeakReference<DataListener> listenerRef;
        public boolean removed = false;
        public ListenerHolder(DataStatus status, DataListener listener) {
            statusRef = new WeakReference<DataStatus>(status);
            listenerRef = new WeakReference<DataListener>(listener);
        }
    }

    private ArrayList<ListenerHolder> listeners = new ArrayList<ListenerHolder>();


    class RefreshTask extends TimerTask {
         /**
          * Runs on the timer's own thread, not the main thread.
          */
         public void run() {
             GameDownloadManager.getInstance().cleanupTasks();
        }
    }
}
