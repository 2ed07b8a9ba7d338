// Stand-in for the platform's cache factory, written for this project's callers; not the platform itself.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import standin.Files;

/**
 * The temp-file cache keeps its files in the stand-in's file store until the platform is reset; the timeout is not
 * enforced.
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private static final Map<String, String> DISTRIBUTED_VALUES = new ConcurrentHashMap<>();

    private static final DistributeSessionlessCache DISTRIBUTED = new DistributeSessionlessCache() {
        @Override
        public void put(String key, String value, int timeoutSeconds) {
            DISTRIBUTED_VALUES.put(key, value);
        }
    };

    /** The temp-file cache also hands out a file with its name. */
    private interface TempFiles extends TempFileCache, TempFileCacheDownloadable {
    }

    private static final TempFileCache TEMP_FILES = new TempFiles() {
        @Override
        public Content getContent(String tempId) {
            String path = Files.only(folder(id(tempId)));
            return new Content(path.substring(path.lastIndexOf('/') + 1), Files.open(path));
        }

        @Override
        public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
            String id = UUID.randomUUID().toString().replace("-", "");
            Files.put(folder(id) + name, in);
            return "tempfile/download.do?configKey=redis.serversForCache&id=tempfile-" + id;
        }

        @Override
        public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
            return saveAsUrl(name, new ByteArrayInputStream(data), timeoutSeconds);
        }

        @Override
        public InputStream getInputStream(String url) {
            return Files.open(Files.only(folder(id(url))));
        }

        @Override
        public boolean exists(String url) {
            String id = id(url);
            return id != null && Files.exists(folder(id));
        }
    };

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return TEMP_FILES;
    }

    /** One cache for every region. */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return DISTRIBUTED;
    }

    private static String folder(String id) {
        return "tempfile/" + id + "/";
    }

    private static String id(String url) {
        int at = url == null ? -1 : url.indexOf("id=tempfile-");
        return at < 0 ? null : url.substring(at + "id=tempfile-".length()).split("&")[0];
    }
}
