/*
 * Guide page for building or editing an import scheme. An uploaded Excel template is parsed into
 * page cache, and each selected target object gets two child pages in the flex panel, a label page
 * and a field mapping page; their page ids are tracked in cache so later calls can close, reopen
 * or read them. Editing a saved scheme first restores the fields, targets, template and mappings
 * from it. Saving reads every open mapping page, checks it, and submits the scheme through the
 * helper before returning true to the parent.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.imsc.dmw.consts.SchemeConstant;
import kd.imsc.dmw.consts.SchemeMappingOpConst;
import kd.imsc.dmw.engine.multiimport.model.BizOperationResult;
import kd.imsc.dmw.engine.multiimport.model.ImportTargetSchemeInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ImportTemplateReadInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ViewSchemeBaseInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ViewSchemeMappingInfoModel;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.helper.DynamicFlexPanelControlProxy;
import kd.imsc.dmw.helper.MulImportCheckerProxy;
import kd.imsc.dmw.helper.MultiImpSchemeHelper;
import kd.imsc.dmw.helper.PermissionHelper;
import kd.imsc.dmw.helper.SchemeDataPackageTransHelper;
import kd.imsc.dmw.helper.TemplateMappingHelper;

/**
 * 导入方案引导：上传模板，选择目标对象，为每个目标对象维护字段映射，保存为导入方案
 */
public class ImportSchemeGuidePlugin extends AbstractFormPlugin implements UploadListener, BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(ImportSchemeGuidePlugin.class);

    /**
     * Container into which every child page is opened.
     */
    private static final String FLEX_PANEL = "flexpanelap";
    private static final String BTN_SAVE = "btnsave";
    // 上传的模板文件、模板页签信息、编辑时的方案映射、已打开的子页面
    private static final String URL_CACHE = "g_url";
    private static final String TEMPLATE_CACHE = "g_tpl";
    private static final String MAPPING_CACHE = "g_map";
    private static final String VIEWS_CACHE = "g_views";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Uploads are parsed, the target F7 is limited by permission, and the save button is
        // handled in click.
        AttachmentPanel attachmentPanel = this.getControl(SchemeMappingOpConst.ImportSchemeGuide.SCHEME_ATTACHMENT);
        attachmentPanel.addUploadListener(this);
        BasedataEdit targetEdit = this.getControl(SchemeMappingOpConst.ImportSchemeGuide.TARGETOBJS);
        targetEdit.addBeforeF7SelectListener(this);
        this.addClickListeners(BTN_SAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long schemeId = getSchemeId();
        // A new scheme (no guide id) only gets default statuses; no child pages open until a
        // template is uploaded.
        if (schemeId == 0L) {
            this.getModel().setValue(SchemeMappingOpConst.ImportSchemeGuide.USESTATUS, "enable");
            this.getModel().setValue(SchemeMappingOpConst.ImportSchemeGuide.SHARESTATUS, "private");
            return;
        }
        ViewSchemeBaseInfoModel baseInfo = SchemeDataPackageTransHelper.schemeDetailToGuideBaseInfoParse(schemeId);
        // A scheme that cannot be parsed leaves the page empty.
        if (baseInfo == null) {
            return;
        }
        this.getModel().setValue(SchemeMappingOpConst.ImportSchemeGuide.BILLNO, baseInfo.getNumber());
        this.getModel().setValue(SchemeMappingOpConst.ImportSchemeGuide.BILLNAME, baseInfo.getName());
        this.getModel().setValue(SchemeMappingOpConst.ImportSchemeGuide.USESTATUS, baseInfo.getUseStatus());
        this.getModel().setValue(SchemeMappingOpConst.ImportSchemeGuide.SHARESTATUS, baseInfo.getShare());
        this.getModel().setValue(SchemeMappingOpConst.ImportSchemeGuide.SCHEMEDESC, baseInfo.getDesc());
        List<Object> targetIds = new ArrayList<>(baseInfo.getTarget().size());
        // Saved targets are form ids; each is mapped back to its target record's primary key so
        // the multi-select field can hold them.
        for (String formId : baseInfo.getTarget()) {
            targetIds.add(TemplateMappingHelper.getImportTargetDyByFormId(formId).getPkValue());
        }
        this.getModel().setValue(SchemeMappingOpConst.ImportSchemeGuide.TARGETOBJS, targetIds.toArray());
        // The template is cached after the targets are set, so any view opening caused by that
        // change returns early on a missing template; the views open once at the end, with the
        // mapping cache in place.
        this.getPageCache().put(TEMPLATE_CACHE, baseInfo.getTemplateInfo());
        // 编辑时按已保存的映射预置各目标对象的字段映射缓存，映射子页面据此恢复
        Map<String, ViewSchemeMappingInfoModel> mappingMap = SchemeDataPackageTransHelper.schemeMappingInfoModelParse(schemeId);
        for (Map.Entry<String, ViewSchemeMappingInfoModel> entry : mappingMap.entrySet()) {
            // Per-target caches are keyed by form id plus a suffix, one for the field mapping and
            // one for formula descriptions.
            this.getPageCache().put(entry.getKey() + SchemeConstant.EXCEL_FIELD_MAP_KEY, JSON.toJSONString(entry.getValue().getFieldMappingValue()));
            this.getPageCache().put(entry.getKey() + SchemeConstant.FORMULADESC_MAP_KEY, JSON.toJSONString(entry.getValue().getFormulaDescMap()));
        }
        // The whole map is kept too; showTargetViews hands each mapping page its own entry by form
        // id.
        this.getPageCache().put(MAPPING_CACHE, JSON.toJSONString(mappingMap));
        showTargetViews(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        QFilter filter = PermissionHelper.buildImpTargetQFilter(this.getView());
        // A null filter adds no restriction to the target list.
        if (filter != null) {
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls == null || urls.length == 0) {
            return;
        }
        // Only the first uploaded file is used; its url is parsed through the temp file cache.
        Map<?, ?> urlMap = (Map<?, ?>) urls[0];
        try {
            ImportTemplateReadInfoModel infoModel = MulImportCheckerProxy.parseTemplateInfoByUrlWithTempFileCache(String.valueOf(urlMap.get("url")), 0);
            this.getPageCache().put(TEMPLATE_CACHE, JSON.toJSONString(infoModel));
            this.getPageCache().put(URL_CACHE, JSON.toJSONString(urlMap));
        } catch (DmwImptException e) {
            logger.error(e);
            evt.setCancel(true);
            evt.setCancelMsg(e.getMessage());
            return;
        }
        // 模板变化后各目标对象的映射页面按新模板重新打开
        showTargetViews(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Changing targets opens pages for new ones and closes removed ones without reopening the
        // rest.
        if (SchemeMappingOpConst.ImportSchemeGuide.TARGETOBJS.equals(e.getProperty().getName())) {
            showTargetViews(false);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_SAVE.equals(((Control) evt.getSource()).getKey())) {
            saveScheme();
        }
    }

    /**
     * 为每个选中的目标对象打开标签与字段映射子页面，关闭已取消的目标对象的子页面
     */
    private void showTargetViews(boolean reopen) {
        String template = this.getPageCache().get(TEMPLATE_CACHE);
        // Without a template no child page can be built.
        if (template == null) {
            return;
        }
        Map<String, String> views = getOpenViews();
        DynamicObjectCollection targets = this.getModel().getDataEntity()
                .getDynamicObjectCollection(SchemeMappingOpConst.ImportSchemeGuide.TARGETOBJS);
        List<String> selectKeys = DynamicFlexPanelControlProxy.getSelectControlKeys(targets);
        // The open page keys are split against the keys of the selected targets; keys in item1 are
        // always closed, and those in item2 are closed too when reopen is set, as after a new
        // upload, so they are rebuilt with the new template.
        Tuple<List<String>, List<String>> keys = DynamicFlexPanelControlProxy.splitControlKeys(
                new ArrayList<>(views.keySet()), selectKeys);
        List<String> closeKeys = keys.item1 == null ? new ArrayList<>() : new ArrayList<>(keys.item1);
        if (reopen && keys.item2 != null) {
            closeKeys.addAll(keys.item2);
        }
        for (String key : closeKeys) {
            // Removing the key from the map lets the loop below open the page again when its
            // target is still selected; a page that no longer exists yields null and is skipped.
            IFormView view = this.getView().getViewNoPlugin(views.remove(key));
            if (view != null) {
                view.close();
            }
        }
        String mappingInfo = this.getPageCache().get(MAPPING_CACHE);
        // With no mapping cache, getJSONObject returns null and the mapping page is opened without
        // a saved mapping.
        JSONObject mappingObj = mappingInfo == null ? new JSONObject() : JSON.parseObject(mappingInfo);
        for (DynamicObject row : targets) {
            DynamicObject target = row.getDynamicObject(DynamicFlexPanelControlProxy.FBASEDATAID);
            String formId = target.getString("target_formid");
            JSONObject importTarget = new JSONObject();
            importTarget.put("target_formid", formId);
            // The name is wrapped as a multilingual value keyed by the current request language.
            importTarget.put("name", new JSONObject().fluentPut(RequestContext.get().getLang().name(), target.getString("name")));
            String labelKey = DynamicFlexPanelControlProxy.getLabelTemplateKey(formId);
            // Each target has a label page and a mapping page, each opened only if missing; only
            // the mapping page gets the template and the saved mapping.
            if (!views.containsKey(labelKey)) {
                views.put(labelKey, showTargetView(SchemeMappingOpConst.ImportLabel.FORMID, importTarget, null, null));
            }
            String mappingKey = DynamicFlexPanelControlProxy.getMappingTemplateKey(formId);
            if (!views.containsKey(mappingKey)) {
                views.put(mappingKey, showTargetView(SchemeMappingOpConst.ImportFieldMapping.FORMID, importTarget,
                        JSON.parseObject(template), mappingObj.getJSONObject(formId)));
            }
        }
        // The map, now without closed pages and with new ones, is written back so saving and later
        // changes find the pages.
        this.getPageCache().put(VIEWS_CACHE, JSON.toJSONString(views));
    }

    /**
     * Opens a child form inside the flex panel and returns its page id, the value stored in the
     * views cache; template and mapping parameters are set only when given.
     */
    private String showTargetView(String formId, JSONObject importTarget, JSONObject templateInfo, JSONObject mappingInfo) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setTargetKey(FLEX_PANEL);
        parameter.setCustomParam(SchemeConstant.IMPORT_TARGET, importTarget);
        if (templateInfo != null) {
            parameter.setCustomParam("import_t_info", templateInfo);
        }
        if (mappingInfo != null) {
            parameter.setCustomParam("imp_m_info", mappingInfo);
        }
        this.getView().showForm(parameter);
        return parameter.getPageId();
    }

    private Map<String, String> getOpenViews() {
        String views = this.getPageCache().get(VIEWS_CACHE);
        // Insertion order of the cached keys is kept; a missing cache gives an empty map.
        Map<String, String> result = new LinkedHashMap<>(8);
        if (views != null) {
            JSON.parseObject(views).forEach((k, v) -> result.put(k, (String) v));
        }
        return result;
    }

    /**
     * 校验各目标对象的映射，提示未映射的编码字段，保存方案并返回父页面
     */
    private void saveScheme() {
        Map<String, DynamicObject> mappingConfig = new HashMap<>(8);
        List<ImportTargetSchemeInfoModel> infoModels = new ArrayList<>(8);
        StringBuilder checkMsg = new StringBuilder();
        DynamicObjectCollection targets = this.getModel().getDataEntity()
                .getDynamicObjectCollection(SchemeMappingOpConst.ImportSchemeGuide.TARGETOBJS);
        Map<String, String> views = getOpenViews();
        for (DynamicObject row : targets) {
            DynamicObject target = row.getDynamicObject(DynamicFlexPanelControlProxy.FBASEDATAID);
            String formId = target.getString("target_formid");
            IFormView mappingView = this.getView().getViewNoPlugin(views.get(DynamicFlexPanelControlProxy.getMappingTemplateKey(formId)));
            // A target without an open mapping page is skipped; with no template uploaded no page
            // exists, so mappingConfig stays empty and the tip below is shown.
            if (mappingView == null) {
                continue;
            }
            // The mapping page's model holds the user's mapping for this target.
            DynamicObject mappingObj = mappingView.getModel().getDataEntity(true);
            BizOperationResult result = MulImportCheckerProxy.invokeSchemeMidDataCheck(target.getString("name"), mappingObj);
            if (!result.getSuccess()) {
                // Check failures of all targets are collected before any is shown, so the user
                // sees every failing target at once.
                checkMsg.append(result.getErrorDesc());
            }
            mappingConfig.put(formId, mappingObj);
            infoModels.add(new ImportTargetSchemeInfoModel(formId, target.getString("name"), mappingObj));
        }
        if (mappingConfig.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请上传模板并选择目标对象。", "ImportSchemeGuidePlugin_0", "imsc-dmw-platform"));
            return;
        }
        if (checkMsg.length() > 0) {
            this.getView().showErrorNotification(checkMsg.toString());
            return;
        }
        BizOperationResult alertResult = MulImportCheckerProxy.invokeDataAlerter(infoModels);
        // Alerter findings are only a tip; saving continues.
        if (!alertResult.getSuccess()) {
            this.getView().showTipNotification(alertResult.getErrorDesc());
        }
        long schemeId = getSchemeId();
        String url = this.getPageCache().get(URL_CACHE);
        Map<String, Object> urlMap = null;
        // The upload url exists only after an upload on this page; when editing without a new
        // upload it stays null. entityNum marks the file as belonging to the guide form.
        if (url != null) {
            urlMap = new LinkedHashMap<>(JSON.parseObject(url));
            urlMap.put("entityNum", SchemeMappingOpConst.ImportSchemeGuide.FORMID);
        }
        // A guide id of 0 saves as a new scheme, any other as an edit of that scheme.
        OperationResult result = MultiImpSchemeHelper.executeSchemeSaveOperation(this.getModel().getDataEntity(true), schemeId,
                schemeId == 0L ? OperationStatus.ADDNEW : OperationStatus.EDIT, urlMap, this.getPageCache().get(TEMPLATE_CACHE), mappingConfig);
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            // All error and validation messages are joined into one notification and the page
            // stays open.
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                msg.append(info.getMessage());
            }
            this.getView().showErrorNotification(msg.toString());
            return;
        }
        this.getView().returnDataToParent(true);
        this.getView().close();
    }

    private long getSchemeId() {
        Object schemeId = this.getView().getFormShowParameter().getCustomParam(SchemeConstant.SCHEME_GUIDE_ID);
        // The parameter is read through toString so a numeric or text id both parse; absent means
        // 0, a new scheme.
        return schemeId == null ? 0L : Long.parseLong(schemeId.toString());
    }
}
