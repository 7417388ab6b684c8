/*
 * Adds a success callback that logs the full reply and then calls onSuccessLegacy, so subclasses
 * overriding only the legacy method still get the status code and url.
 */
package unnamed;

import android.util.Log;

import org.apache.http.Header;

/**
 * 上传文件成功失败的回调
 */
public class UploadResultCallback extends UploadCallback {

    public void onSuccess(int statusCode, final String url, Header[] headers, String rawResponse){
        Log.d("FilePickerClient", String.format("onSuccess Code:%d Url:%s headers:%s Body:%s",
                statusCode, url, headers, rawResponse));
        onSuccessLegacy(statusCode, url);
    }

    /**
     * 旧版的上传成功回调. 得不到上传时服务器返回的原始Body
     *
     * @param statusCode 服务器的状态码
     * @param url        上传文件得到的服务器地址
     */
    public void onSuccessLegacy(int statusCode, final String url){
        Log.d("FilePickerClient", String.format("onSuccess(old) Code:%d Url:%s", statusCode, url));
    }
}
