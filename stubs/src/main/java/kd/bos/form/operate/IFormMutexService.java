// Stand-in for the platform's form lock service, written for this project's callers; not the platform itself.
package kd.bos.form.operate;

/**
 * The stand-in's views do not offer this service (getService returns null), so callers fall back to
 * MutexHelper.clearErrLockByWebSocket.
 */
public interface IFormMutexService {

    void destoryLockingPage(String entityKey, String pkValue, String operationKey, boolean clearLock);
}
