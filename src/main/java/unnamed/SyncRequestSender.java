package unnamed;

import android.content.Context;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class SyncRequestSender extends BaseRequestSender {

    public SyncRequestSender() {
        super(false, 80, 443);
    }

    @Override
    protected WeakHandlerRef sendRequest(DefaultHttpClient client, HttpContext context, HttpUriRequest uriRequest, String contentType, ResponseCallback responseCallback, Context authContext) {
        if (contentType != null) {
            uriRequest.addHeader("Content-Type", contentType);
        }

        responseCallback.setProgressEnabled(true);
        createRequestTask(client, context, uriRequest, contentType, responseCallback, authContext).run();
        return new WeakHandlerRef(null);
    }
}
