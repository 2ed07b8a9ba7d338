// Stand-in for the platform's distributed cache, written for this project's callers; not the platform itself.
package kd.bos.cache;

/**
 * Implemented by the stand-in's CacheFactory: values by key in this process; the timeout is not enforced.
 */
public interface DistributeSessionlessCache {

    void put(String key, String value, int timeoutSeconds);
}
