package player.cache;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;

public abstract class CacheUtils {

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static String computeCacheKey(final String namespace, final String uriString)
            throws NoSuchAlgorithmException {
        Uri uri = Uri.parse(uriString);
        Uri.Builder builder =
                new Uri.Builder()
                        .encodedPath(
                                uri.getEncodedPath() != null ? uri.getEncodedPath() : ""
                        );

        Iterable<String> queryParams = uri.getQueryParameterNames();
        // auth_key is left out of the key; the other parameters are added sorted
        List<String> keptQueryParams = new ArrayList<>();
        for (String paramName : queryParams) {
            if (!paramName.equals("auth_key")) {
                keptQueryParams.add(paramName);
            }
        }
        List<String> sortedQueryParams = CollectionsKt.sorted(keptQueryParams);
        for (String paramName : sortedQueryParams) {
            Iterable<String> values = uri.getQueryParameters(paramName);
            for (String value : values) {
                builder.appendQueryParameter(paramName, value);
            }
        }

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest((namespace + "\u0000" + builder.build()).getBytes(Charsets.UTF_8));
        return "key-v2:" + ArraysKt.joinToString(hash, "", "", "", -1, "...", b -> String.format("%02x", b));
    }

    public static byte[] readCachedBytes(Context context, final String namespace, final String uri, final byte[] key)
            throws NoSuchAlgorithmException, IOException {
        if (namespace.length() <= 0) throw new IllegalArgumentException("Failed requirement.");
        String cacheKey = CacheUtils.computeCacheKey(namespace, uri);
        CacheDataSource.Factory cacheFactory =
                new CacheDataSource.Factory();
        Context appContext = context.getApplicationContext();
        cacheFactory.setCache(SegmentCacheProvider.instance.getOrCreateCache(appContext));
        cacheFactory.setCacheKeyFactory(new CacheKeyGenerator(cacheKey, 0));
        cacheFactory.setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE);
        if (key != null) cacheFactory.setUpstreamDataSourceFactory(() -> new ByteArrayDataSource(key));
        CacheDataSource ds = cacheFactory.createDataSource();
        try {
            DataSpec.Builder specBuilder = new DataSpec.Builder();
            specBuilder.setUri(Uri.parse(uri));
            ds.open(specBuilder.build());
            ByteArrayOutputStream baos = new ByteArrayOutputStream(16);
            byte[] buffer = new byte[17];
            while (baos.size() <= 16) {
                int n = ds.read(buffer, 0, buffer.length);
                if (n == C.RESULT_END_OF_INPUT) break;
                baos.write(buffer, 0, n);
            }

            byte[] result = baos.toByteArray();
            return result.length == 16 ? result : null;
        } catch (Exception e) {
            return null;
        } finally {
            ds.close();
        }
    }
}
