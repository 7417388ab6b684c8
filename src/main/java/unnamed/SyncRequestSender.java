/*
 * HTTP client that runs each request on the calling thread. The callback is switched to
 * synchronous mode and the request runnable is run directly instead of being queued, so
 * sendRequest returns only after the response has been handled.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import android.content.Context;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class SyncRequestSender extends AsyncHttpClient {

    public SyncRequestSender() {
        // Turns off the NoHttpResponseException workaround and uses ports 80 and 443.
        super(false, 80, 443);
    }

    @Override
    protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext context, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseCallback, Context authContext) {
        if (contentType != null) {
            uriRequest.addHeader("Content-Type", contentType);
        }

        responseCallback.setUseSynchronousMode(true);
        newAsyncHttpRequest(client, context, uriRequest, contentType, responseCallback, authContext).run();
        // The request has already finished here, so the handle wraps null.
        return new RequestHandle(null);
    }
}
