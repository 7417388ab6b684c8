package unnamed;

import android.content.Context;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class AsyncUploadClient extends SyncRequestSender {

    public WeakHandlerRef upload(Context context, String url, Header[] headers, ProgressInputEntity data, String contentType, ResponseCallback callback) {
        data.setListener(callback);
        return post(context, url, headers, (HttpEntity) data, contentType, callback);
    }
}
