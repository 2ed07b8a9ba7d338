/*
 * Builds one caller per migration scheme config, choosing the class by scheme type and keeping
 * config order. Configs of any other type are skipped without notice, so the list can be shorter
 * than the input.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller;

import java.util.ArrayList;
import java.util.List;

import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;

public class IscSchemeCallerFactory {

    public static List<AbstractIscScheme> getSchemeCaller(List<MigrateIscSchemeConfig> configs, MigrateContext context) {
        List<AbstractIscScheme> list = new ArrayList<>(16);
        for (MigrateIscSchemeConfig config : configs) {
            String schemeType = config.getSchemeType();
            if ("isc_data_copy_trigger".equals(schemeType)) {
                list.add(new IscDataCopyTrigger(schemeType, config, context));
            } else if ("isc_service_flow".equals(schemeType)) {
                list.add(new IscServiceFlow(schemeType, config, context));
            }
        }
        return list;
    }
}
