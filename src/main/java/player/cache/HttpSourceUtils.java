/*
 * Helpers for HTTP sources: a scheme check and a DefaultHttpDataSource factory preset with user
 * agent, headers, redirects and timeouts.
 */
package player.cache;

import android.net.Uri;

import androidx.media3.datasource.DefaultHttpDataSource;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class HttpSourceUtils {

    /** Returns true if the uri is http(s)://. */
    public static final boolean isHttpUri(Uri uri) {
        // A null URI or scheme gives false. The comparison is case-sensitive, so a scheme of
        // "HTTP" is not matched.
        if (uri == null || uri.getScheme() == null) return false;
        String s = uri.getScheme();
        return s.equals("http") || s.equals("https");
    }

    /** Returns a DefaultHttpDataSource.Factory with the given user agent and headers and 8 s timeouts. */
    public static final DefaultHttpDataSource.Factory createHttpFactory(String userAgent, Map<String, String> requestHeaders) {
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
        factory.setUserAgent(userAgent);
        // Lets redirects switch between http and https.
        factory.setAllowCrossProtocolRedirects(true);
        factory.setConnectTimeoutMs(8000);
        factory.setReadTimeoutMs(8000);
        if (requestHeaders != null) {
            // Headers are copied into a new LinkedHashMap that keeps the caller's order. A null
            // map leaves the default request properties untouched.
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : requestHeaders.entrySet()) {
                String h = e.getKey();
                headers.put(h, e.getValue());
            }
            factory.setDefaultRequestProperties(headers);
        }
        return factory;
    }
}
