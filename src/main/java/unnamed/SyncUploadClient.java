/*
 * Wraps AsyncHttpClient's post for ProgressInputEntity bodies, setting the entity's progress
 * listener to the response handler before posting so written chunks report progress.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import android.content.Context;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class SyncUploadClient extends AsyncHttpClient {

    public RequestHandle upload(Context context, String url, Header[] headers, ProgressInputEntity data, String contentType, ResponseHandlerInterface callback) {
        data.setListener(callback);
        return post(context, url, headers, (HttpEntity) data, contentType, callback);
    }
}
