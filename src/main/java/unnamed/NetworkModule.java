/*
 * Static holder that builds one OkHttpClient from init's options and keeps the context and host
 * beside it. Calling init again replaces the client and every setting. Network interceptors are
 * added to the client's list in the order given.
 */
package unnamed;

import android.content.Context;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.List;

/**
 * The shared HTTP client of the module's own requests (ApiService.init sets it up): one OkHttpClient
 * for the app's server host, with the given network interceptors (ApiService adds the token header
 * for the /pay paths there).
 */
public class NetworkModule {

    private static Context context;
    private static String host;
    private static OkHttpClient client;

    /**
     * @param useCache        keep a 10 MB response cache in the context's cache dir
     * @param retryOnFailure  let the client retry a request once a connection fails
     */
    public static void init(Context ctx, boolean useCache, boolean retryOnFailure, String serverHost,
                            List<Interceptor> networkInterceptors) {
        // Prefers the application context, so an activity passed in is not held by the static
        // field.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        host = serverHost;
        client = new OkHttpClient();
        client.setRetryOnConnectionFailure(retryOnFailure);
        if (networkInterceptors != null) {
            client.networkInterceptors().addAll(networkInterceptors);
        }
        File cacheDir = context.getCacheDir();
        if (useCache && cacheDir != null) {
            // The cache is 10485760 bytes, kept in a NetworkModuleCache subfolder. Without a cache
            // dir no cache is set, even when one is asked for.
            client.setCache(new Cache(new File(cacheDir, "NetworkModuleCache"), 10 * 1024 * 1024));
        }
    }
}
