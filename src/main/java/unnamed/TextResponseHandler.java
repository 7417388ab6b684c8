/*
 * Response handler that turns the body bytes into a String with the configured charset, UTF-8
 * unless another is given. It passes that String to the string versions of onSuccess and
 * onFailure, which subclasses implement.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpResponseHandler;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public abstract class TextResponseHandler extends AsyncHttpResponseHandler {

    public TextResponseHandler() {
        this("UTF-8");
    }

    public TextResponseHandler(String encoding) {
        setCharset(encoding);
    }

    public abstract void onSuccess(final int statusCode, final Header[] headers, final String responseString);

    public abstract void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable);

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
        onSuccess(statusCode, headers, decodeBytes(responseBytes, getCharset()));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
        onFailure(statusCode, headers, decodeBytes(responseBytes, getCharset()), throwable);
    }

    /**
     * Returns null for null data or for an unsupported charset, and logs the second case.
     */
    public static String decodeBytes(byte[] data, String charset) {
        String result = null;
        try {
            result = data == null ? null : new String(data, charset);
            if (result != null && result.startsWith("\uFEFF"))
                return result.substring(1);
        } catch (UnsupportedEncodingException e) {
            Log.e("TextHttpResponseHandler", "Encoding response into string failed", e);
        }
        return result;
    }

}
