/*
 * Static helpers for the data-collection import flow. getImportOpInfo finds an entity's importdata
 * operation in cached metadata, and getImportPlugin and getPreinsFiles read that operation's
 * parameter map. showDataImportPanel combines these with the entity's form config to open the
 * dmw_datacollect_import modal, which reports back through importingCallBack. The log helpers open
 * either bos_importlog or dmw_task_excute_report in a new main tab. checkCanImport gates an import
 * on the project and entry statuses and shows a tip when it refuses.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect.impt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>DESC: General data Import Util</p>
 */
public class ImportUtil {

    /**
     * Throwing stops the class from being instantiated even through reflection; every member is
     * static.
     */
    private ImportUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 查询数据实体自带的导入信息
     */
    public static Map<String, Object> getImportOpInfo(String entityNumber) {
        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityNumber);
        // When no operation has type importdata, an immutable empty map comes back, so callers get
        // nulls from get rather than a null map. Only the first match is kept.
        Map<String, Object> importOp = Collections.emptyMap();
        for (Map<String, Object> op : ops) {
            String opType = (String) op.get("type");
            if ("importdata".equals(opType)) {
                importOp = op;
                break;
            }
        }
        return importOp;
    }

    /**
     * 查询数据实体自带的导入插件
     */
    public static String getImportPlugin(Map<String, Object> importOpMap) {
        // The result is the ClassName of the first plugin whose Enabled value equals Boolean.TRUE.
        // It is an empty string when there is no parameter map, no plugins list or no enabled
        // entry. A string "true" does not count as enabled, and a null ClassName yields the text
        // "null".
        String importPlugin = "";
        LinkedHashMap<String, Object> opParam = (LinkedHashMap<String, Object>) importOpMap.get(
            "parameter");
        if (opParam != null) {
            ArrayList<LinkedHashMap<String, Object>> plugins =
                (ArrayList<LinkedHashMap<String, Object>>) opParam.get("plugins");
            if (plugins != null) {
                int size = plugins.size();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        Map<String, Object> plugin = plugins.get(i);
                        if (Boolean.TRUE.equals(plugin.get("Enabled"))) {
                            importPlugin = String.valueOf(plugin.get("ClassName"));
                            break;
                        }
                    }
                }
            }
        }
        return importPlugin;
    }

    /**
     * 查询数据实体导入模板
     */
    public static List<Map<String, Object>> getPreinsFiles(Map<String, Object> importOpMap) {
        // The result is an empty list only when the parameter map is absent; a map without
        // preinsfiles yields null.
        List<Map<String, Object>> preinsFiles = Collections.emptyList();
        LinkedHashMap<String, Object> opParam = (LinkedHashMap<String, Object>) importOpMap.get(
            "parameter");
        if (opParam != null) {
            preinsFiles = (ArrayList<Map<String, Object>>) opParam.get("preinsfiles");
        }
        return preinsFiles;
    }

    /**
     * 打开通用导入界面
     *
     * @param view              IFormView
     * @param fileList          Excel附件
     * @param callBackClass     回调函数
     */
    public static void showDataImportPanel(IFormView view, long collectId, long entryId,
                                           DynamicObject collectObj,
                                           List<Map<String, Object>> fileList,
                                           String callBackClass) {
        // Everything the import form needs travels as custom parameters: app ids copied from the
        // calling view, the target entity's form id and caption from its form config, and the key,
        // localized name, permission and template files of its import operation.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dmw_datacollect_import");

        FormShowParameter formShowParameter = view.getFormShowParameter();
        String number = collectObj.getString("number");
        FormConfig config = FormMetadataCache.getFormConfig(number);
        String billFormId = config.getEntityTypeId();
        String listName = config.getCaption().toString();
        Map<String, Object> importOpMap = ImportUtil.getImportOpInfo(number);//数据实体中的导入操作
        showParameter.setCustomParam("ServiceAppId",
            formShowParameter.getServiceAppId());

        showParameter.setCustomParam("CheckRightAppId",
            formShowParameter.getCheckRightAppId());
        showParameter.setCustomParam("BillFormId", billFormId);
        showParameter.setCustomParam("ListName", listName);
        showParameter.setCustomParam("OperateKey", importOpMap.get("key"));
        Map<String, String> nameMap = (Map<String, String>) importOpMap.get("name");
        // OperateName is read from the localized name map using the current request language's
        // enum name. It is null when the operation has no name map, for example when the entity
        // has no importdata operation.
        showParameter.setCustomParam("OperateName",
            nameMap == null ? null : nameMap.get(RequestContext.get().getLang().name()));
        showParameter.setCustomParam("PermissionItemId", importOpMap.get("permission"));
        showParameter.setCustomParam("RealPermissionEntityId", number);
        List<Map<String, Object>> preinsfiles = getPreinsFiles(importOpMap);
        showParameter.setCustomParam("PreInsFiles", preinsfiles);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // When the form closes, the close event goes to the class named by callBackClass under the
        // id importingCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(callBackClass, "importingCallBack");
        showParameter.setCloseCallBack(closeCallBack);
        // The ids pass through unchanged. fileList is the list ImportStartBusinessForm reads in
        // afterCreateNewData and copies before uploading.
        showParameter.setCustomParam("entryid", entryId);
        showParameter.setCustomParam("collectid", collectId);
        //此处不需要考虑文件拷贝的问题，因为在ImportStartBusinessForm文件拷贝了必新拷贝的文件交给DB
        //下次拷贝的时候再根据url进行拷贝
        showParameter.setCustomParam("fileList", fileList);
        view.showForm(showParameter);
    }

    /**
     * 显示导入日志列表
     */
    public static void showDataImportLogList(IFormView view, QFilter qFilter) {
        // Both public list variants delegate to the private method and differ only in the list
        // form: bos_importlog here, dmw_task_excute_report in the scheme variant.
        showDataImportLogList(view, "bos_importlog", qFilter);
    }


    public static void showDataImportLogListByScheme(IFormView view, QFilter qFilter) {
        showDataImportLogList(view, "dmw_task_excute_report", qFilter);
    }

    private static void showDataImportLogList(IFormView view, String formId, QFilter qFilter) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        // The parent form and page ids tie the new tab to the calling view, and the list shows
        // only rows matching qFilter.
        parameter.setParentFormId(view.getFormShowParameter().getFormId());
        parameter.setParentPageId(view.getFormShowParameter().getPageId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().setFilter(qFilter);
        view.showForm(parameter);
    }

    /**
     * 根据logId查看导入日志
     */
    public static void showDataImportLog(IFormView view, long logId) {
        showDataImportLog(view, "bos_importlog", logId);
    }

    public static void showDataImportLogByScheme(IFormView view, long logId) {
        showDataImportLog(view, "dmw_task_excute_report", logId);
    }

    private static void showDataImportLog(IFormView view, String formId, long logId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setParentFormId(view.getFormShowParameter().getFormId());
        parameter.setParentPageId(view.getFormShowParameter().getPageId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPkId(logId);
        view.showForm(parameter);
    }

    /**
     * The method loads the project detail, finds the importresultentry row whose id equals
     * importEntryId and reads its datastatus; a missing row is replaced by a blank DynamicObject.
     * The project status is compared first, so a project whose status is not B is refused before
     * the entry status is checked.
     */
    public static boolean checkCanImport(IFormView view, long projectDetailId, long importEntryId) {
        // 1、判断项目状态的合法性
        // 2、判断导入子项的合法性
        DynamicObject projectDetail = BusinessDataServiceHelper.loadSingle(projectDetailId,
            "dmw_projectdetail");

        DynamicObjectCollection importResultColl = projectDetail.getDynamicObjectCollection(
            "importresultentry");
        DynamicObject importResult = importResultColl.stream()
            .filter(item -> item.getLong("id") == importEntryId).findFirst()
            .orElseGet(DynamicObject::new);
        String dataStatus = importResult.getString("datastatus");

        DynamicObject collectProjectObj = projectDetail.getDynamicObject("projectid");
        String projectStatus = collectProjectObj.getString("projectstatus");
        if (!"B".equals(projectStatus)) {
            view.showTipNotification(ResManager.loadKDString("项目状态为进行中才允许导入系统",
                "ImportUtil_0", "imsc-dmw-platform"));
            return false;
        }

        // Only datastatus "2" or "4" passes, matching the confirmed and import-failed states named
        // in the tip. A null status fails both comparisons.
        if (!"2".equals(dataStatus)
            && !"4".equals(dataStatus)) {
            view.showTipNotification(ResManager.loadKDString("仅已确认、导入失败数据可导入系统",
                "ImportUtil_1", "imsc-dmw-platform"));
            return false;
        }

        return true;
    }
}
