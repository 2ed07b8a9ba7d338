/*
 * Checks the execution order of the migration objects in each scheme. For each scheme, validate
 * first sorts the tree-entry rows by sortnumexec and renumbers seq, which changes the bill's own
 * row order. It then rejects the scheme if any row has order number 0. Otherwise it raises one
 * warning listing every object that depends on another object in the same scheme which runs later.
 * getErrorSequenceMap builds three lookups from the rows, id to order number, id to name and id to
 * dependency ids, and compares the order numbers.
 */
package kd.imsc.dmw.plugin.validator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * 方案中的新建、复制、保存、提交需要验证
 * 1、EAS迁移列表按执行顺序号排序，提示用户依赖关系执行顺序可能错乱
 */
public class DmwSchemeSubValidator extends AbstractImbdValidator {

    /**
     * Property key for an object's id.
     */
    private static final String ID = "id";

    /**
     * Property key for an object's display name.
     */
    private static final String NAME = "name";

    private static final String F_BASE_DATA_ID = "fbasedataid";

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("treeentryentity");
        fields.add("treeentryentity.migrateobject");
        fields.add("treeentryentity.sortnumdefault");
        fields.add("treeentryentity.sortnumexec");
        // seq is loaded because sortByExecNum rewrites it.
        fields.add("treeentryentity.seq");
        return fields;
    }

    /**
     * Sorting runs before verification, so the rows are already in execution order when they are
     * checked.
     */
    @Override
    public void validate() {
        // 提示依赖关系的执行顺序可能错乱
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            // 先根据排序号排序
            sortByExecNum(rowDataEntity);
            // 再让排序号不能录入为0，一定要填写排序号
            // 最后在排序后进行顺序验证
            verifyErrorSequence(rowDataEntity);
        }
    }

    /**
     * 根据执行顺序号进行方案中的EAS迁移对象列表排序
     *
     * @param rowDataEntity 方案单据
     */
    private void sortByExecNum(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("treeentryentity");
        // Sorting an ordered stream is stable, so rows with equal numbers keep their relative
        // order. Example: rows numbered 3, 1, 2 come out as 1, 2, 3, and rows with 0 move to the
        // front.
        List<DynamicObject> entryList = entryEntity.stream()
                .sorted(Comparator.comparing(n -> n.getInt("sortnumexec"))).collect(Collectors.toList());

        // 重置排序并修改
        entryEntity.clear();
        // Clearing and refilling the bill's own collection makes the new order the one that is
        // saved.
        entryEntity.addAll(entryList);

        // seq is rewritten from 1 in the new order.
        for (int i = 0; i < entryEntity.size(); i++) {
            // Example: after sorting, seq reads 1, 2, 3 whatever it held before.
            entryEntity.get(i).set("seq", i + 1);
        }
    }

    /**
     * 验证执行顺序是否错误，如果存在，那么提醒
     *
     * @param dataEntity 方案实体
     */
    private void verifyErrorSequence(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("treeentryentity");

        // 验证执行序号非0
        for (DynamicObject item : entryEntity) {
            int sortNumExec = item.getInt("sortnumexec");
            // The first row with 0 produces a single error and returns, so the dependency check is
            // skipped for this scheme.
            if (sortNumExec == 0) {
                String msg = ResManager.loadKDString("执行顺序号为空，请赋值", "DmwSchemeSubValidator_0", "imsc-dmw-platform");
                addErrorMessage(dataEntity, msg);
                return;
            }
        }
        // 验证是否依赖顺序错误
        Map<String, List<String>> errorSequenceMap = getErrorSequenceMap(entryEntity);
        // An empty map means no later-running dependency was found, so no warning is added.
        if (!errorSequenceMap.isEmpty()) {
            String title = ResManager.loadKDString("请注意！依赖迁移对象执行顺序在后，可能导致迁移失败", "DmwSchemeSubValidator_1", "imsc-dmw-platform");
            StringBuilder detail = new StringBuilder();
            for (Map.Entry<String, List<String>> entry : errorSequenceMap.entrySet()) {
                String migObjName = entry.getKey();
                List<String> relyObjNameList = entry.getValue();

                for (String relyObjName : relyObjNameList) {
                    // One line is built for each object and late-dependency pair; all the lines go
                    // into a single message under the title.
                    String tempMsg = String.format(ResManager.loadKDString("迁移对象【%1$s】的依赖迁移对象【%2$s】执行迁移排序在后",
                            "DmwSchemeSubValidator_2", "imsc-dmw-platform"), migObjName, relyObjName);
                    detail.append(tempMsg).append('\n');
                }
            }
            // Sequence problems are reported at Warning level through addMessage, unlike the error
            // raised for a zero order number.
            addMessage(dataEntity, title, detail.toString(), ErrorLevel.Warning);
        }
    }

    /**
     * 获取排序错误的列表。返回值
     * 1、一个表达式，包活了当前的迁移对象名称，以及对应的依赖迁移对象名称列表
     * 2、表达式表达含义：某个迁移对象的在方案中得执行排序在到本依赖迁移对象之前
     *
     * @param entryentity 实体集合
     * @return 迁移对象及对应执行顺序在后的依赖对象名称列表
     */
    public Map<String, List<String>> getErrorSequenceMap(DynamicObjectCollection entryentity) {

        // 通过以下字典即可得到各个迁移对象的执行顺序，以及依赖关系
        // 1、获取顺序Map
        Map<String, Integer> idSortnumMap = getObjIdSequenceMap(entryentity);
        // 2、迁移对象id名称字典
        Map<String, String> objIdNameMap = getObjIdNameMap(entryentity);
        // 3、迁移对象ID到依赖迁移对象ID列表字典
        Map<String, List<String>> relyObjIdMap = getRelyObjIdMap(entryentity);

        // 将错误信息输出，赋值进提示中
        Map<String, List<String>> errorSequenceMap = new HashMap<>(8);

        // 检查每个依赖迁移对象的执行顺序
        for (DynamicObject item : entryentity) {
            // Every row must have a migrateobject, because its id is read without a null check
            // here and in the three helper maps.
            DynamicObject migObj = item.getDynamicObject("migrateobject");
            String migObjId = migObj.getString(ID);
            // Objects with no dependency entries have no key in relyObjIdMap and are skipped.
            List<String> relyObjIdList = relyObjIdMap.get(migObjId);
            if (relyObjIdList != null) {
                Integer migObjNum = idSortnumMap.get(migObjId);
                String migObjName = objIdNameMap.get(migObjId);
                List<String> relyObjNameList = new ArrayList<>(8);
                for (String relyId : relyObjIdList) {
                    // 如果依赖迁移对象的执行顺序号在本迁移对象之后，那么记录进顺序错误字典中
                    String relyName = objIdNameMap.get(relyId);
                    Integer relyNum = idSortnumMap.get(relyId);
                    // Dependencies outside this scheme fail containsKey, and that test runs before
                    // relyNum is unboxed. Only a strictly larger number counts. Example: A at 2
                    // depending on B at 5 lists B under A, while B at 2 would not.
                    if (idSortnumMap.containsKey(relyId) && relyNum > migObjNum) {
                        relyObjNameList.add(relyName);
                    }
                }
                // 如果存在排序号在后的依赖迁移对象，那么记录进错误字典
                if (!relyObjNameList.isEmpty()) {
                    // 如果存在之前的迁移对象误报，那么需要加入已存在的其余依赖对象名称
                    List<String> tempList = errorSequenceMap.get(migObjName);
                    // The map is keyed by name, so an object in several rows, or two objects with
                    // the same name, merge their lists; this can repeat names.
                    if (tempList != null) {
                        relyObjNameList.addAll(tempList);
                    }
                    errorSequenceMap.put(migObjName, relyObjNameList);
                }
            }
        }
        return errorSequenceMap;
    }

    /**
     * 获取迁移对象id序号字典
     *
     * @param entryentity 方案实体集合
     * @return 迁移对象id-执行顺序号字典
     */
    public Map<String, Integer> getObjIdSequenceMap(DynamicObjectCollection entryentity){
        // If an object appears in more than one row, the order number from the last row wins.
        Map<String, Integer> idSortnumMap = new HashMap<>(8);
        for (DynamicObject item : entryentity) {
            DynamicObject migObj = item.getDynamicObject("migrateobject");
            String id = migObj.getString(ID);
            Integer sortnumExec = item.getInt("sortnumexec");
            idSortnumMap.put(id, sortnumExec);
        }
        return idSortnumMap;
    }

    /**
     * 获取依赖关系字典
     *
     * @param entryentity 方案实体集合
     * @return 迁移对象ID到依赖迁移对象ID列表字典
     */
    public Map<String, List<String>> getRelyObjIdMap(DynamicObjectCollection entryentity){
        // Reads each migration object's easobjectrelys entries. An id gets a key only when its
        // list is non-empty, so a null lookup means the object has no dependencies. Each entry's
        // fbasedataid is read without a null check.
        Map<String, List<String>> relyObjIdMap = new HashMap<>(8);
        for (DynamicObject item : entryentity) {
            DynamicObject migObj = (DynamicObject) item.get("migrateobject");
            DynamicObjectCollection relyObjList = (DynamicObjectCollection) migObj.get("easobjectrelys");
            if (!relyObjList.isEmpty()) {
                List<String> relyObjIdList = new ArrayList<>(8);
                for (int j = 0; j < relyObjList.size(); j++) {
                    DynamicObject relyObj = (DynamicObject) relyObjList.get(j).get("fbasedataid");
                    String relyObjId = relyObj.getString(ID);
                    relyObjIdList.add(relyObjId);
                }
                String id = migObj.getString(ID);
                relyObjIdMap.put(id, relyObjIdList);
            }
        }
        return relyObjIdMap;
    }

    /**
     * 迁移对象Id名称字典
     *
     * @param entryentity 方案实体集合
     * @return 迁移对象ID到名称字典
     */
    public Map<String, String> getObjIdNameMap(DynamicObjectCollection entryentity){
        // Id to name lookup for the messages; a repeated id keeps the last row's name.
        Map<String, String> idNameMap = new HashMap<>(8);
        for (DynamicObject item : entryentity) {
            DynamicObject migObj = item.getDynamicObject("migrateobject");
            String id = migObj.getString(ID);
            String name = migObj.getString(NAME);
            idNameMap.put(id, name);
        }
        return idNameMap;
    }
}
