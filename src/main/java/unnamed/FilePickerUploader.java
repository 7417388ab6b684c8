/*
 * Uploads a file or stream to a per-app endpoint, sending the caller's tag as the Authorization
 * header and turning the server reply into UploadResultCallback calls. Every public entry point
 * funnels into uploadStreamInternal, which wraps the stream in a ProgressInputEntity, builds a
 * handler that forwards progress and reposts result handling via postRunnable, then picks the
 * async or sync client. Both clients are created lazily and reused. A success needs a JSON object
 * reply with a url field; anything else reaches the callback as a failure.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 以文件首选器(FilePicker)的方式上传文件
 */
public class FilePickerUploader {

    /**
     * baseUrl is fixed at construction: the debug or release host, then the app id, then the
     * upload path segment.
     */
    private String appId, baseUrl;
    private AsyncUploadClient asyncClient;
    private SyncUploadClient syncClient;

    public FilePickerUploader(String appId) {
        this(appId, false);
    }

    public FilePickerUploader(String appId, boolean debug) {
        this.appId = appId;
        String BASE_URL = debug ? "http://filepicker-dev.example:8204/" : "http://filepicker.example/";
        baseUrl = BASE_URL + this.appId + "/file/new/";
    }

    /**
     * Synchronized so concurrent first uploads can't each create a client; later calls return the
     * same instance.
     */
    private synchronized AsyncUploadClient getAsyncClient() {
        if (asyncClient == null) {
            asyncClient = new AsyncUploadClient();
        }
        return asyncClient;
    }

    private synchronized SyncUploadClient getSyncClient() {
        if (syncClient == null) {
            syncClient = new SyncUploadClient();
        }
        return syncClient;
    }

    /**
     * 上传文件
     *
     * @param context    上下文
     * @param tag        请求头Authorization的值
     * @param file       被上传的文件
     * @param uploadCall 上传结果的回调
     */
    public void uploadFile(Context context, String tag, File file, final UploadResultCallback uploadCall) throws FileNotFoundException {
        uploadStream(context, tag, new FileInputStream(file), file.length(), uploadCall);
    }

    /**
     * 上传流数据
     *
     * @param context    上下文
     * @param tag        请求头Authorization的值
     * @param stream     被上传文件的流数据
     * @param length     流的长度
     * @param uploadCall 上传结果的回调
     */
    public void uploadStream(Context context, String tag, InputStream stream, long length, final UploadResultCallback uploadCall) {
        // Plain stream and file uploads go through the sync client; only uploadFileAsync passes
        // true.
        uploadStreamInternal(context, tag, stream, length, uploadCall, false);
    }

    /**
     * 上传文件
     *
     * @param context    上下文
     * @param tag        请求头Authorization的值
     * @param file       被上传的文件
     * @param uploadCall 上传结果的回调
     */
    public void uploadFileAsync(Context context, String tag, File file, final UploadResultCallback uploadCall) throws FileNotFoundException {
        uploadStreamInternal(context, tag, new FileInputStream(file), file.length(), uploadCall, true);
    }

    /*
     * 上传接口统一实现
     * 根据isAsync 选择不同的上传客户端
     * */
    public void uploadStreamInternal(Context context, String tag, InputStream stream, long length, final UploadResultCallback uploadCall, final boolean isAsync) {
        Header header = new BasicHeader("Authorization", tag);
        Header[] headers = new Header[]{header};
        // The entity starts without a listener; the chosen client's upload attaches the response
        // handler before posting.
        final ProgressInputEntity data = new ProgressInputEntity(stream, (int) length);
        final TextResponseHandler responseCallback = new TextResponseHandler() {
            @Override
            public void onProgress(long transferredBytes, long totalBytes) {
                uploadCall.onProgress((int) transferredBytes, (int) totalBytes);
            }

            /**
             * 处理上传文件时的错误
             * */
            private void handleFailure(int statusCode, Header[] headers, String resData, String errorResponse, Throwable e) {
                // Picks one message by priority: server body first, then the error response with a
                // label prefixed, then the exception, then a generic unknown-error text. For
                // example, a null body with a non-empty errorResponse yields the labelled message
                // and a null throwable.
                if (!TextUtils.isEmpty(resData)) {
                    uploadCall.onFailure(statusCode, resData, null);
                } else if (!TextUtils.isEmpty(errorResponse)) {
                    uploadCall.onFailure(statusCode, "上传错误: " + errorResponse, null);
                } else if (e != null) {
                    uploadCall.onFailure(statusCode, null, e);
                } else {
                    uploadCall.onFailure(statusCode, "未知错误", null);
                }
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final String errorResponse, final Throwable e) {
                postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // The transport failure path never has a body, so resData is null and the
                        // choice starts at errorResponse.
                        handleFailure(statusCode, headers, null, errorResponse, e);
                    }
                });
            }

            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final String responseBody) {
                postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Object json = parseJsonOrText(responseBody);
                            // A JSON array or plain text reply is treated as unrecognised data and
                            // reported as a failure with the raw body attached.
                            if (json != null && json instanceof JSONObject) {
                                // getString throws JSONException when url is missing, which lands
                                // in the catch below as a parse failure.
                                String url = ((JSONObject) json).getString("url");
                                uploadCall.onSuccess(statusCode, url, headers, responseBody);
                            } else {
                                handleFailure(statusCode, headers, "返回数据无法识别: " + responseBody, null, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handleFailure(statusCode, headers, "无法解析数据: " + responseBody, null, e);
                        }
                    }
                });
            }
        };

        if (isAsync) {
            getAsyncClient().upload(context, baseUrl, headers, data, null, responseCallback);
            return;
        }
        getSyncClient().upload(context, baseUrl, headers, data, null, responseCallback);
    }


    /**
     * 把字符串解析成json, 不是json时返回去掉首尾空白的字符串
     *
     * @param json json字符串
     * @return 解析得到的Object
     * @throws JSONException 数据解析异常
     */
    private static Object parseJsonOrText(String json) throws JSONException {
        // A null input is returned unchanged as null, which onSuccess then reports as unrecognised
        // data.
        Object ret = json;

        if (json != null) {
            json = json.trim();
            ret = json;
            // Only text starting with a brace or bracket goes to JSONTokener; for example
            // {"url":"x"} with surrounding spaces is trimmed and becomes a JSONObject, while ok
            // stays the plain string.
            if (json.startsWith("{") || json.startsWith("[")) {
                ret = new JSONTokener(json).nextValue();
            }

            if (ret == null) {
                ret = json;
            }
        }

        return ret;
    }

}
