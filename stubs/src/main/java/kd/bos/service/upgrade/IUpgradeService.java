// Stand-in for the platform's upgrade-service interface, written for this project's callers; not the platform itself.
package kd.bos.service.upgrade;

/**
 * Run by the platform when the app is deployed: before and after the app's upgrade SQL.
 */
public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String version, String iteration, String dbRouteKey, String sqlFileName) {
        return null;
    }

    default UpgradeResult afterExecuteSqlWithResult(String version, String iteration, String dbRouteKey, String sqlFileName) {
        return null;
    }
}
