/*
 * Configures a duplicate check for measurement units. It pairs the 星瀚 form bd_measureunits with
 * the EAS table T_BD_MeasureUnit, uses a query reading FID, number and name, and passes localized
 * code and name labels to AbstractDupCheckPlugin.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description: 计量单位档案重复性校验
 */
public class MeaUnitDuplCheckPlugin extends AbstractDupCheckPlugin {
    public MeaUnitDuplCheckPlugin() {
        super("bd_measureunits",
                "T_BD_MeasureUnit",
                "SELECT FID,FNUMBER, FNAME_L2 from T_BD_MeasureUnit as a",
                ResManager.loadKDString("计量单位编码", "AbstractComplianceCheckPlugin_14", "imsc-dmw-platform"),
                ResManager.loadKDString("计量单位名称", "AbstractComplianceCheckPlugin_8", "imsc-dmw-platform"),
                true, true, true, true);
    }
}
