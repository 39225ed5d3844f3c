package ch.ireport.app.utility;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.net.URI;

/**
 * Holds the app's one Volley request queue. Every request goes to the configured server origin
 * with its path and query kept, whichever host its class names, so the session cookie of the
 * login is sent with every later call.
 */
public final class HttpsUtility {

    /**
     * The Java system property naming the server's origin, e.g. "http://127.0.0.1:8080".
     */
    public static final String SERVER_PROPERTY = "ireport.server";
    public static final String DEFAULT_SERVER = "https://app.timetracker.example";

    protected static HttpsUtility instance;

    protected RequestQueue requestQueue;

    private HttpsUtility(Context context) {
        HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return toServerUrl(originalUrl);
            }
        });
        requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(stack));
        requestQueue.start();
    }

    /**
     * @param context any context; the queue is built on the application context.
     * @return the app's one instance.
     */
    public static synchronized HttpsUtility getInstance(Context context) {
        if (instance == null) {
            instance = new HttpsUtility(context.getApplicationContext());
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    /**
     * @param url a request URL as a request class names it.
     * @return the same path and query on the configured server.
     */
    public static String toServerUrl(String url) {
        URI uri = URI.create(url);
        String query = uri.getRawQuery();
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + uri.getRawPath() + (query != null ? "?" + query : "");
    }
}
