/*
 * Names exported list files after the exported entity: a localized label chosen by the main entity
 * name, followed by the current local time and ".xlsx".
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @Description: 列表导出插件
 **/
public class ConvExportPlugin extends AbstractListPlugin {

    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        // 文件命名"名称yyyyMMddHHmmss"
        LocalDateTime now = LocalDateTime.now();
        // The pattern yields 14 digits, year through second, appended right after the label with
        // no separator.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        String formattedDateTime = now.format(formatter);
        String entityName = e.getMainEntityType().getName();
        String name;
        // Four entity names have their own label; any other entity gets the general mapping label.
        switch (entityName){
            case "dmw_acc_convert":
                name= ResManager.loadKDString("会计科目通用映射转换关系", "ConvExportPlugin_1",
                        "imsc-dmw-platform", new Object[0]);
                break;
            case "dmw_cash_convert":
                name= ResManager.loadKDString("现金流量项目通用映射转换关系", "ConvExportPlugin_2",
                        "imsc-dmw-platform", new Object[0]);
                break;
            case "dmw_eas_org":
                name= ResManager.loadKDString("EAS组织", "ConvExportPlugin_3",
                        "imsc-dmw-platform", new Object[0]);
                break;
            case "dmw_eas_dimension":
                name= ResManager.loadKDString("EAS核算维度", "ConvExportPlugin_4",
                        "imsc-dmw-platform", new Object[0]);
                break;
            default:
            	name= ResManager.loadKDString("通用映射转换关系", "ConvExportPlugin_0",
			        "imsc-dmw-platform", new Object[0]);
                break;
        }

        e.setFileName(name + formattedDateTime + ".xlsx");
    }
}
