/*
 * Callback contract for the lifecycle of one HTTP request: start, progress, retry, redirect,
 * response handling, failure, cancel and finish, with hooks for responses delivered to a child
 * callback.
 */
package unnamed;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public interface ResponseCallback {

    void onRedirect(URI anyway);
    /**
     * May throw IOException while reading the response.
     */
    void handleResponse(HttpResponse response) throws IOException;
    void onChildResponse(ResponseCallback childCallback, HttpResponse response);

    void setProgressEnabled(boolean progressEnabled);
    void setHeaders(Header[] headers);

    boolean isFinished();
    boolean isRunning();
    void onRetry(int retryNo);
    void onStart();
    void onCancel();
    void onFinish();
    /**
     * Both sizes are ints, so progress is reported in bytes within int range.
     */
    void onProgressUpdate(int bytesWritten, int totalSize);
    void sendFailureMessage(int statusCode, Header[] headers, byte[] response, Throwable t);
    void onChildReturn(ResponseCallback childCallback, HttpResponse response);
}
