/*
 * Default upload callbacks that only log progress and failures; subclasses override them.
 */
package unnamed;

import android.util.Log;

public class UploadCallback {
    /**
     * 上传的进度回调
     *
     * @param progress 已上传字节数
     * @param total    总字节数
     */
    public void onProgress(int progress, int total) {
        // A zero or negative total logs -1 percent and avoids dividing by zero; 50 of 200 bytes
        // logs 25%.
        double percent = total > 0 ? progress * 1.0 / total * 100 : -1;
        Log.v("FilePickerClient", String.format("Progress %d from %d (%2.0f%%)", progress, total, percent));
    }

    public void onFailure(int statusCode, String msg, Throwable throwable) {
        Log.d("FilePickerClient", "onFailure " + statusCode);
        Log.d("FilePickerClient", msg == null ? "" : msg);
    }
}
