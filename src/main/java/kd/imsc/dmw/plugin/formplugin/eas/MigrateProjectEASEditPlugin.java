/*
 * Before form data is bound, fills each row of the check-tree entry with the full migration object
 * record that its check item points to. It gathers the migration object keys from the rows, loads
 * those records in one cached query, and writes each one into the row's migrateobjectcheck field.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.imbd.formplugin.AbstractImbdBillPlugin;

/**
 * @description: 迁移项目EAS编辑页插件
 */
public class MigrateProjectEASEditPlugin extends AbstractImbdBillPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置迁移对象分录，当前项名称对应的信息
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("checktreeentryentity");
        // 获取赋加的迁移对象
        List<Object> objList = entryEntity.stream().
                filter(n -> n.getDynamicObject("checkitem") != null
                        && n.getDynamicObject("checkitem").get("migrationobject") != null).
                map(n -> n.getDynamicObject("checkitem").getDynamicObject("migrationobject").getPkValue()).
                collect(Collectors.toList());
        // With no check item that has a migration object, there is nothing to load, so the cached
        // query is skipped.
        if (CollectionUtils.isEmpty(objList)) {
            return;
        }
        // 将迁移对象查询出来
        QFilter qfilter = new QFilter("id", "in", objList);
        // 将查询出来的迁移对象存为id——dynamicObjecct键值对形式
        Map<Object, DynamicObject> objectMap =
                BusinessDataServiceHelper.loadFromCache("dmw_migration_object_eas", "id,name,group", qfilter.toArray());
        //赋值给分录带出信息
        for (DynamicObject entry : entryEntity) {
            // 拿到迁移项
            DynamicObject checkItem = entry.getDynamicObject("checkitem");
            // Rows with no check item keep their current migrateobjectcheck value.
            if (checkItem == null) {
                continue;
            }
            DynamicObject obj = checkItem.getDynamicObject("migrationobject");
            if (obj != null) {
                // A key missing from the loaded map gives null here, which clears the field for
                // that row.
                entry.set("migrateobjectcheck", objectMap.get(obj.getPkValue()));
            }
        }

    }

}
