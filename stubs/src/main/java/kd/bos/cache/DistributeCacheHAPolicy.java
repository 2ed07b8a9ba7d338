// Stand-in for the platform's distributed-cache policy, written for this project's callers; not the platform itself.
package kd.bos.cache;

/**
 * The stand-in's distributed cache lives in this process, so the policy changes nothing.
 */
public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean failover, boolean syncWrite) {
    }
}
