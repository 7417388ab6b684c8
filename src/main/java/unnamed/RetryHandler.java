/*
 * Decides whether a failed HTTP request is retried, and pauses for a fixed interval before each
 * retry. A retry first needs the attempt count to be within the limit. Exceptions in the retryable
 * set are then retried even if the request was already sent. Any other exception is retried only
 * if nothing was sent and it is not in the non-retryable set.
 */
package unnamed;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

class RetryHandler implements HttpRequestRetryHandler {

        private final int maxRetries;
        private final int retryIntervalMs;

        /**
         * Shared by all instances and filled once in the static block. Matching uses isInstance,
         * so subclasses count too.
         */
        private static final HashSet<Class<?>> retryableExceptions = new HashSet<Class<?>>();
        private static final HashSet<Class<?>> nonRetryableExceptions = new HashSet<Class<?>>();

        static {
            // Closed immediately by system?
            retryableExceptions.add(NoHttpResponseException.class);
            // Unknown Host?
            retryableExceptions.add(UnknownHostException.class);
            // Connection reset?
            retryableExceptions.add(SocketException.class);

            // Timeout?
            nonRetryableExceptions.add(InterruptedIOException.class);
            // SSL handshake exception?
            nonRetryableExceptions.add(SSLException.class);
        }

        public RetryHandler(int maxRetries, int retryIntervalMs) {
            this.maxRetries = maxRetries;
            this.retryIntervalMs = retryIntervalMs;
        }

        @Override
        public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
            // A missing HTTP_REQ_SENT attribute counts as not sent.
            Boolean b = (Boolean) context.getAttribute(ExecutionContext.HTTP_REQ_SENT);
            boolean sent = (b != null && b.booleanValue());
            // Example: with maxRetries 3, a failure on the fourth attempt (executionCount 4) is
            // not retried.
            boolean retry = (executionCount <= maxRetries);
            if (retry) {
                if (!matchesAny(retryableExceptions, exception)) {
                    // Example: SocketTimeoutException extends InterruptedIOException and not
                    // SocketException, so it is never retried.
                    retry = !sent && !matchesAny(nonRetryableExceptions, exception);
                }
            }
            // a retry is only granted while the context still holds the request
            if (!retry || (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST) != null) {
                if (retry) {
                    // Blocks the calling thread for the interval before the retry is reported.
                    SystemClock.sleep(retryIntervalMs);
                } else {
                    exception.printStackTrace();
                }
                return retry;
            }
            // Reached only when a retry was granted but the context holds no request; nothing
            // sleeps or is printed.
            return false;
        }

        protected boolean matchesAny(HashSet<Class<?>> messages, Throwable exception) {
            for (Class<?> classObj : messages) {
                if (classObj.isInstance(exception)) {
                    return true;
                }
            }
            return false;
        }
    }
