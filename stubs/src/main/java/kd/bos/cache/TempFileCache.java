// Stand-in for the platform's temp-file cache, written for this project's callers; not the platform itself.
package kd.bos.cache;

import java.io.InputStream;

/**
 * Implemented by the stand-in's CacheFactory: files kept in the stand-in's file store under a temp id, addressed by
 * URLs "tempfile/download.do?configKey=...&id=tempfile-<id>" (with or without the context path before them).
 */
public interface TempFileCache {

    String saveAsUrl(String name, InputStream in, int timeoutSeconds);

    String saveAsUrl(String name, byte[] data, int timeoutSeconds);

    InputStream getInputStream(String url);

    boolean exists(String url);
}
