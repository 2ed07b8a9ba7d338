/*
 * Builds, without opening anything, the show parameters a caller passes to a view to display a
 * bill form, a plain form, a lookup list or a read-only detail page. The two form builders reject
 * an empty form id with KDBizException, turn a null show type into ShowType.Default and hide the
 * title. They copy the callback, status and custom parameters only when these are non-null or
 * non-empty. The list builder takes its list form id from cached list metadata and adds
 * data-permission filters. The detail builder takes its show type from cached form metadata.
 */
package kd.imsc.dmw.helper;

import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 单据显示帮助类
 */
public class ShowFormHelper {

    /**
     * Custom-parameter key that viewDetail sets to true on each detail page it builds.
     */
    private static final String PERM_IGNORE_CHECKAPP = "PERM_IGNORE_CHECKAPP";

    /**
     * 打开form页面
     */
    public static BillShowParameter showForm(String formId, Long pkid, CloseCallBack closeCallBack, ShowType showType, OperationStatus operationStatus, Map<String, Object> customParams) {
        if (StringUtils.isEmpty(formId)) {
            throw new KDBizException(ResManager.loadKDString("showFrom exception : 获取不到表单标识，无法构建表单！", "ShowFormHelper_0", "imsc-dmw-platform"));
        }
        BillShowParameter fsp = new BillShowParameter();
        if (showType == null) {
            showType = ShowType.Default;
        }
        fsp.getOpenStyle().setShowType(showType);
        // A null pkid leaves no primary key on the parameter.
        if (pkid != null) {
            fsp.setPkId(pkid);
        }
        fsp.setFormId(formId);
        fsp.setShowTitle(false);
        if (operationStatus != null) {
            fsp.setStatus(operationStatus);
        }

        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        // A null or empty map is skipped; only a non-empty map is set as the custom parameters.
        if (!ObjectUtils.isEmpty(customParams)) {
            fsp.setCustomParams(customParams);
        }

        return fsp;
    }

    /**
     * 打开form页面
     */
    public static FormShowParameter showForm(String formId, CloseCallBack closeCallBack, ShowType showType, OperationStatus operationStatus, Map<String, Object> customParams) {
        if (StringUtils.isEmpty(formId)) {
            throw new KDBizException(ResManager.loadKDString("showFrom exception : 获取不到表单标识，无法构建表单。", "ShowFormHelper_1", "imsc-dmw-platform"));
        }
        // Same steps as the bill overload, but on a FormShowParameter, which takes no primary key.
        FormShowParameter fsp = new FormShowParameter();
        if (showType == null) {
            showType = ShowType.Default;
        }
        fsp.getOpenStyle().setShowType(showType);
        fsp.setFormId(formId);
        fsp.setShowTitle(false);
        if (operationStatus != null) {
            fsp.setStatus(operationStatus);
        }

        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }

        if (!ObjectUtils.isEmpty(customParams)) {
            fsp.setCustomParams(customParams);
        }

        return fsp;
    }

    /**
     * 打开list页面
     */
    public static ListShowParameter showListForm(String formId, CloseCallBack closeCallBack, ShowType showType, Map<String, Object> customParams) {

        ListShowParameter lsp = new ListShowParameter();
        // The show type is applied as given; no default replaces a null here.
        lsp.getOpenStyle().setShowType(showType);
        lsp.setBillFormId(formId);
        // The bill id is kept as billFormId, while the form actually shown is the F7 list form
        // named in the bill's cached list metadata.
        FormConfig listFormConfig = FormMetadataCache.getListFormConfig(formId);
        String f7ListFormId = listFormConfig.getF7ListFormId();
        lsp.setFormId(f7ListFormId);
        lsp.setLookUp(true);
        lsp.setShowUsed(true);
        lsp.setHasRight(true);
        lsp.setShowApproved(true);
        lsp.setShowTitle(false);
        /**
         * 追加数据权限
         */
        List<QFilter> filters = FilterUtil.buildDataPermissionFilter(formId, lsp.isShowUsed(), lsp.isShowApproved());
        lsp.getListFilterParameter().getQFilters().addAll(filters);
        // The list opens at a fixed inline size of 960 by 580 pixels.
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("580px");
        inlineStyleCss.setWidth("960px");
        lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        if (closeCallBack != null) {
            lsp.setCloseCallBack(closeCallBack);
        }

        if (!ObjectUtils.isEmpty(customParams)) {
            lsp.setCustomParams(customParams);
        }

        return lsp;
    }

    /**
     * 以查看状态打开单据详情
     */
    public static FormShowParameter viewDetail(IFormView view, String formId, Object pk) {
        // A BaseShowParameter is held through the BillShowParameter type and returned as a
        // FormShowParameter.
        BillShowParameter parameter = new BaseShowParameter();
        // The key becomes a string, for example 1001L becomes "1001", which serves as both the
        // primary key and the page id suffix.
        String pkId = String.valueOf(pk);
        String pageId = view.getPageId();
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.getOpenStyle().setShowType(formConfig.getViewShowType());
        // Only non-modal show types get the target key "tabap"; a modal page takes none.
        if (formConfig.getViewShowType() != ShowType.Modal) {
            parameter.getOpenStyle().setTargetKey("tabap");
        }
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        // Page id "p1" with key "1001" gives "p11001", so each record opened from the same view
        // gets its own page id.
        parameter.setPageId(pageId + pkId);
        parameter.setCustomParam(PERM_IGNORE_CHECKAPP, Boolean.TRUE);
        return parameter;
    }


}
