/*
 * Builds and drives the form parameters for a platform import page. createFormShowParamForImport
 * picks a plain form or a list parameter through ShowParameterBuilder and resolves the form
 * configuration and entity metadata for the page. It then fills the custom parameters the import
 * page reads: import type, key fields, override flag, app ids, save operation and the first
 * enabled import plugin. openFormView and closeFormView dispatch batch actions to the form service
 * to load and close a page by the parameter's page id, so the id returned by open is what close
 * needs.
 */
package kd.imsc.dmw.engine.multiimport.install;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.util.StringUtils;

/**
 * <p> 生成导入页面参数
 */
public class ImportParamAdapterProxy {
    private static final Log LOGGER = LogFactory.getLog(ImportParamAdapterProxy.class);
    /**
     * Names of the custom parameter keys; createFormShowParamForImport writes the same keys as
     * string literals.
     */
    public static final String KEY_FIELDS = "KeyFields";
    public static final String ISOVERRIDEENTRY = "OverrideEntry";
    public static final String IMPORTTYPE = "Type";
    public static final String SETNULL = "SetNULL";
    public static final String SERVICEAPPID = "ServiceAppId";
    public static final String CHECKRIGHTAPPID = "CheckRightAppId";
    public static final String BILLFORMID = "BillFormId";
    public static final String LISTNAME = "ListName";
    public static final String OPSAVE = "OpSave";
    public static final String IMPORTPLUGIN = "ImportPlugin";
    public static final String OPERATEKEY = "OperateKey";
    public static final String APPID = "appId";
    public static final String URL = "Url";
    public static final String LOGID = "logId";
    public static final String IMPORTCUSTONPARAM = "customParamMap";

    /**
     * Throwing here stops instantiation even through reflection.
     */
    private ImportParamAdapterProxy() {
        throw new IllegalStateException("Utility class");
    }

    public static FormShowParameter createFormShowParamForImport(String pageId, String importTemplateId, Map<String, String> customParams) {
        if (StringUtils.isEmpty(pageId)) {
            return null;
        } else {
            FormShowParameter showParameter;
            // The bos_dynamicform template opens the page as a plain form; any other template id
            // is used as the list form, with pageId as its bill form.
            if ("bos_dynamicform".equals(importTemplateId)) {
                showParameter = ShowParameterBuilder.formShowParameter(pageId, ShowType.MainNewTabPage, null, null, null);
            } else {
                showParameter = ShowParameterBuilder.listShowParameter(pageId, importTemplateId, ShowType.MainNewTabPage, null, null, "", "");
            }

            if (showParameter == null) {
                return null;
            } else {
                // For a list parameter the configuration comes from its bill form id, which is
                // pageId here.
                FormConfig formConfig = getFormConfig(pageId, showParameter);
                String bizAppNumber = formConfig.getBizAppNumber();
                String serviceAppId = getServiceAppId(formConfig.getAppId(), bizAppNumber, showParameter.getServiceAppId());
                LOGGER.info(String.format("createFormShowParameter4Import serviceAppId:%1$s,appid:%2$s", serviceAppId, formConfig.getAppId()));
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(pageId);
                String displayName = dataEntityType.getDisplayName().getLocaleValue();
                String entityName = dataEntityType.getName();
                String save = EntityMetadataCache.getDataEntityOperations(entityName).getSave();
                String importPlugin = getImportPlugin(entityName);
                // Caller values are used only when the map is non-empty; otherwise all three
                // defaults apply.
                if (customParams != null && !customParams.isEmpty()) {
                    String importType = customParams.get("Type");
                    if (StringUtils.isEmpty(importType)) {
                        showParameter.setCustomParam("Type", "overridenew");
                    } else {
                        showParameter.setCustomParam("Type", importType);
                    }

                    String keyFields = customParams.get("KeyFields");
                    // A key field list made only of commas counts as empty, e.g. ",," falls back
                    // to ",id,", while "number," is kept.
                    if (!StringUtils.isEmpty(keyFields) && keyFields.replace(",", "").length() != 0) {
                        showParameter.setCustomParam("KeyFields", keyFields);
                    } else {
                        showParameter.setCustomParam("KeyFields", ",id,");
                    }

                    String isOverrideEntry = customParams.get("OverrideEntry");
                    // Copied as given, so a missing entry stores null; the "true" default applies
                    // only in the branch without custom params.
                    showParameter.setCustomParam("OverrideEntry", isOverrideEntry);
                } else {
                    showParameter.setCustomParam("Type", "overridenew");
                    showParameter.setCustomParam("KeyFields", ",id,");
                    showParameter.setCustomParam("OverrideEntry", "true");
                }

                showParameter.setAppId(bizAppNumber);
                showParameter.setCustomParam("SetNULL", "true");
                showParameter.setCustomParam("ServiceAppId", serviceAppId);
                showParameter.setCustomParam("CheckRightAppId", bizAppNumber);
                showParameter.setCustomParam("BillFormId", pageId);
                showParameter.setCustomParam("ListName", displayName);
                // The entity's save operation key is written both as the save operation and as the
                // operate key.
                showParameter.setCustomParam("OpSave", save);
                showParameter.setCustomParam("ImportPlugin", importPlugin);
                showParameter.setCustomParam("OperateKey", save);
                showParameter.setCustomParam("appId", bizAppNumber);
                // Replaces the MainNewTabPage show type given to the builder.
                showParameter.getOpenStyle().setShowType(ShowType.NonModal);
                return showParameter;
            }
        }
    }

    private static FormConfig getFormConfig(String pageId, FormShowParameter showParameter) {
        FormConfig formConfig = null;
        if (showParameter instanceof ListShowParameter) {
            formConfig = FormMetadataCache.getListFormConfig(((ListShowParameter) showParameter).getBillFormId());
        } else {
            formConfig = FormMetadataCache.getFormConfig(pageId);
        }
        return formConfig;
    }

    /**
     * The result is the show parameter's own service app id as passed in.
     */
    private static String getServiceAppId(String appStoreAppId, String bizAppId, String serviceAppId) {
        return serviceAppId;
    }

    /**
     * Reads the entity's importdata operation and returns the ClassName of the first plugin whose
     * Enabled value is Boolean.TRUE, or an empty string when the operation, its parameter, the
     * plugin list or an enabled plugin is missing. Example: plugins with Enabled false then true
     * return the second one's class name; a string "true" does not count.
     */
    private static String getImportPlugin(String entityName) {
        String operateKey = "importdata";
        Map<String, Object> importdata = EntityMetadataCache.getDataEntityOperate(entityName, operateKey);
        if (importdata != null && importdata.containsKey("parameter")) {
            LinkedHashMap<String, Object> parameter = (LinkedHashMap) importdata.get("parameter");
            if (!parameter.containsKey("plugins")) {
                return "";
            } else {
                ArrayList<LinkedHashMap<String, Object>> plugins = (ArrayList) parameter.get("plugins");
                if (plugins != null && !plugins.isEmpty()) {
                    for (int i = 0; i < plugins.size(); ++i) {
                        Map<String, Object> plugin = plugins.get(i);
                        if (Boolean.TRUE.equals(plugin.get("Enabled"))) {
                            return String.valueOf(plugin.get("ClassName"));
                        }
                    }

                    return "";
                } else {
                    return "";
                }
            }
        } else {
            return "";
        }
    }

    /**
     * Registers the parameter's configuration, then asks the form service to run loadData on that
     * page id; the returned id is what closeFormView expects as finalPageId.
     */
    public static String openFormView(String pageId, final FormShowParameter showParameter) {
        FormConfigFactory.createConfig(showParameter);
        DispatchServiceHelper.invokeBOSServiceByFormId(pageId, "FormService", "batchInvokeAction", new Object[]{showParameter.getPageId(), "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]"});
        return showParameter.getPageId();
    }

    /**
     * Sends a click on the toolbar close item to the page finalPageId; pageId is passed as the
     * form id for dispatch.
     */
    public static void closeFormView(String pageId, String finalPageId) {
        DispatchServiceHelper.invokeBOSServiceByFormId(pageId, "FormService", "batchInvokeAction", new Object[]{finalPageId, "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"tblclose\",\"close\"],\"postData\":[{},[]]}]"});
    }
}
