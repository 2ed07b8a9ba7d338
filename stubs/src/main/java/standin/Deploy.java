// Stand-in internal: the platform's deploy step for this app (tables from metadata, then its upgrade services); not the platform itself.
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public final class Deploy {

    private Deploy() {
    }

    /**
     * Runs the upgrade services listed in services.txt: every "before" one, then (the app has no upgrade SQL
     * of its own) every "after" one, each in the order listed. Returns their results in that order.
     */
    public static List<UpgradeResult> upgrade(String version) {
        Db.run(c -> null);
        List<UpgradeResult> results = new ArrayList<>();
        for (String hook : new String[] {"before", "after"}) {
            for (String[] line : AppServices.lines("upgrade")) {
                if (!hook.equals(line[1])) {
                    continue;
                }
                IUpgradeService service = (IUpgradeService) AppServices.create(line[2]);
                results.add("before".equals(hook) ? service.beforeExecuteSqlWithResult(version, "", "imsc", "")
                        : service.afterExecuteSqlWithResult(version, "", "imsc", ""));
            }
        }
        return results;
    }
}
