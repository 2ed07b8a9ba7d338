/*
 * Form plugin for a reporting page. Before binding, it loads the project details where the current
 * user is a reporter and fills the "reporttasks" grid with one row per matching collect-result
 * entry. Each row carries its own nested import-result rows. Grid selections become JSON id lists
 * that are passed to the task and data operations through option variables. The plugin also opens
 * a modal upload form, downloads templates, source files and error files, and shows import logs.
 * The page-cache key "refresh" holds the selected task row across a refresh, so afterBindData can
 * restore which import-result operations are shown.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.imsc.dmw.plugin.formplugin.datacollect.impt.ImportUtil;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.dmw.utils.StringUtils;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * Listens for hyperlink clicks in both entry grids and for row clicks in the task grid, so the
 * shown import-result operations and the container caption follow the selected task.
 */
public class ProjectReportForm extends ImbdDymicTplEditPlugin implements HyperLinkClickListener, RowClickEventListener {

    /**
     * Both grids get the hyperlink listener, but only the task grid gets the row-click listener,
     * because a row click there changes which import rows and operations are shown.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("importresultentry");
        entryGrid.addHyperClickListener(this);
        EntryGrid taskEntry = this.getView().getControl("reporttasks");
        taskEntry.addHyperClickListener(this);
        EntryGrid subEntryGrid=this.getControl("reporttasks");
        subEntryGrid.addRowClickListener(this);
    }

    /**
     * The task grid is rebuilt from the database before each binding, so every refresh shows
     * current task and import data.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setFormValue();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Hyperlinks in both grids land here; only a click in the import-result grid downloads the
        // source file of the clicked row.
        Object source = evt.getSource();
        if (source instanceof EntryGrid && "importresultentry".equals(((EntryGrid) source).getKey())) {
            this.doDownloadSrcFile(evt.getRowIndex());
        }
    }

    /**
     * Selects a default task row, updates the container caption, and applies the
     * operation-visibility rules to the row saved before a refresh.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = this.getControl("reporttasks");
        int[] selectRows = entryGrid.getSelectRows();
        int endIndex = entryGrid.getEntryData().getEndIndex();
        // With no selection and a non-empty grid, the first row is selected. For example, with no
        // selection and end index 3, row 0 is selected and its data object names the container.
        if(selectRows.length ==0 && endIndex>0){
            selectRows=new int[] { 0 };
            entryGrid.selectRows(selectRows[0],true);
        }
        // When the end index is 0, index 0 is passed, because selectRows may be empty and
        // selectRows[0] would fail.
        this.updateContainerName(endIndex==0?endIndex:selectRows[0]);
        // refreshAndSelectRow stores the first selected row under "refresh" before a refresh runs.
        // Without that value the rules fall back to row 0.
        String rowIndexStr = this.getView().getPageCache().get("refresh");
        int rowIndex = 0;
        if (StringUtils.isNotEmpty(rowIndexStr)) {
            rowIndex = Integer.parseInt(rowIndexStr);
        }
        this.hideViewLogOp(rowIndex);
    }

    /**
     * Checks the selection for the task and data operations and passes the chosen entry ids to the
     * operation as JSON option variables. Cancelling args stops the operation and shows tip
     * ProjectReportForm_2 instead.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate= (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        // Only the task grid's selection is read here. The import-result selection is read only
        // for the data operations below.
        int[] selectTaskRows=((EntryGrid)this.getControl("reporttasks")).getSelectRows();
        switch (key){
            case "datacanel":
            case "dataenable":
            case "dataconfirm":
            case "dataunconfirm":
                // The data operations need at least one selected task row and at least one
                // selected import-result row. If either is missing, the operation is cancelled.
                if (selectTaskRows.length > 0) {
                    int []subSelectRows=((EntryGrid)this.getControl("importresultentry")).getSelectRows();
                    if(!CommonUtils.isNull(subSelectRows)){
                        List<Long> importEntryIdList = new ArrayList<>(subSelectRows.length);
                        for (int rowIndex : subSelectRows) {
                            importEntryIdList.add(this.getModel().getEntryRowEntity("importresultentry", rowIndex).getLong("importresultentryid"));
                        }
                        // Each selected import row supplies its stored importresultentryid. For
                        // example, if rows 0 and 2 are selected, their two ids go out as a JSON
                        // array.
                        operate.getOption().setVariableValue("importresultentryid", SerializationUtils.toJsonString(importEntryIdList));
                        List<Long> taskEntryIdList = new ArrayList<>(selectTaskRows.length);
                        for (int rowIndex : selectTaskRows) {
                            taskEntryIdList.add(this.getModel().getEntryRowEntity("reporttasks", rowIndex).getLong("collectresultentryid"));
                        }
                        operate.getOption().setVariableValue("collectresultentryid", SerializationUtils.toJsonString(taskEntryIdList));
                        // "operatetype" carries the operation key, so the receiving operation can
                        // tell apart the operations that share this code path.
                        operate.getOption().setVariableValue("operatetype", key);
                    }else {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("请选择提报任务清单分录行。", "ProjectReportForm_2", "imsc-dmw-platform", new Object[0]));
                    }
                }else {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请选择提报任务清单分录行。", "ProjectReportForm_2", "imsc-dmw-platform", new Object[0]));
                }
                break;
            case "taskfinish":
            case "canceltaskfinish":
                // Task finishing only needs task rows; the import-result grid is not consulted.
                if (selectTaskRows!=null && selectTaskRows.length > 0) {
                    List<Long> taskEntryIdList = new ArrayList<>(selectTaskRows.length);
                    for (int rowIndex : selectTaskRows) {
                        taskEntryIdList.add(this.getModel().getEntryRowEntity("reporttasks", rowIndex).getLong("collectresultentryid"));
                    }
                    operate.getOption().setVariableValue("collectresultentryid", SerializationUtils.toJsonString(taskEntryIdList));
                    operate.getOption().setVariableValue("operatetype", key);
                }else {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请选择提报任务清单分录行。", "ProjectReportForm_2", "imsc-dmw-platform", new Object[0]));
                }
                break;
            // The upload checks run before the operation. If they cancel it, afterDoOperation
            // never opens the upload form.
            case "excelupload":
                this.checkCanUpload(args);
                break;
            default:
                break;
        }
    }
    /**
     * After an operation, opens follow-up views, starts downloads, or refreshes the grids,
     * depending on the operation key.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "excelupload":
                this.showDataUploadPanel();
                break;
            case "tpldownload":
                EntryGrid entryGrid = this.getControl("reporttasks");
                int[] selectIndexs = entryGrid.getSelectRows();
                try {
                    if (CommonUtils.isNull(selectIndexs)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择提报任务清单分录行。", "ProjectReportForm_2", "imsc-dmw-platform", new Object[0]));
                    } else {
                        // A template is produced only when exactly one task row is selected;
                        // selecting several rows does nothing.
                        if (selectIndexs.length == 1) {
                            DynamicObject entryDynObj = this.getModel().getEntryRowEntity("reporttasks", selectIndexs[0]);
                            String dataType = DynamicObjectUtils.getString(entryDynObj,"datatype");
                            // Data type "1" builds the template from the form and template ids.
                            // Type "2" builds it from the import scheme. Any other value produces
                            // nothing.
                            if("1".equals(dataType)){
                                String formId = DynamicObjectUtils.getStrPkValue(entryDynObj,"dataobjid");
                                long templateId =DynamicObjectUtils.getPkValue(entryDynObj,"datatemplateid");
                                // The row number passed is the selected index plus one, so row
                                // index 0 is passed as 1.
                                ProjectAllBaseUtil.downloadImportTemplate(this.getView(), formId, templateId, selectIndexs[0] + 1);
                            }else if ("2".equals(dataType)){
                                long impSchemeId =DynamicObjectUtils.getPkValue(entryDynObj,"impscheme");
                                ProjectAllBaseUtil.downloadImportTemplateByScheme(this.getView(), impSchemeId, selectIndexs[0] + 1);
                            }
                        }
                    }
                }catch (IOException ex) {
                    // The IOException from template generation is rethrown as a KDBizException
                    // with an empty error code, keeping the original cause.
                    throw new KDBizException(ex, new ErrorCode("", ex.getMessage()), new Object[0]);
                }
                break;
            case "datacanel":
            case "dataenable":
            case "dataconfirm":
            case "dataunconfirm":
            case "taskfinish":
            case "canceltaskfinish":
            case "formrefresh":
            case "subrefresh":
                // After these operations and after both refresh keys, the grid is reloaded and the
                // previous selection is restored where it still fits.
                this.refreshAndSelectRow();
                break;
            case "downloaderrorfile":
                this.doDownloadErrorFile();
                break;
            case "viewerrorlog":
                this.showDataImportLog();
                break;
            default:
                break;
        }
    }

    /**
     * Runs when a form opened by this plugin closes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // "dataupload" is the action id registered by showDataUploadPanel, so closing the upload
        // form reloads the grid to show new import rows.
        if ("dataupload".equals(actionId)) {
            this.refreshAndSelectRow();
        }
    }

    /**
     * Keeps the caption and the shown import-result operations in line with the clicked task row.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        this.updateContainerName(evt.getRow());
        this.hideViewLogOp(evt.getRow());
    }

    /**
     * Rebuilds the task grid for the current user and writes the finished/total count to the
     * "cpmpleteinfo" label.
     */
    private void setFormValue() {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // The query only needs one matching entry per detail, so the loop below filters each entry
        // again by reporter and status.
        QFilter qFilter = new QFilter("collectresultentry.reportorid", "=", currentUserId).
                and(new QFilter("collectresultentry.reportstatus","!=","3")).and(new QFilter("projectid.projectstatus", "=", "B"));
        String fields = "id,projectid,entryseq,dataobjseq,datatype,impscheme,datatemplateid,dataobjid,enddatetime,datadescription,projectstatus,collectresultentry.reportorgid,collectresultentry.reportorid," +
                "collectresultentry.reportstatus,collectresultentry.finishuserid,finishdate,importresultentry.filename,importresultentry.datastatus,importresultentry.errormsg," +
                "importresultentry.reportorgid2,importresultentry.reportorid2,importresultentry.reportdate,importresultentry.confirmerid,importresultentry.confirmdate," +
                "importresultentry.importorid,importresultentry.importdate,importresultentry.errorfile,importresultentry.file,importresultentry.logid";
        // If the page was opened from the message center with a positive "pkId" parameter, the
        // query is narrowed to that single project detail.
        long detailId = CommonUtils.getLongCustomParamValue(this.getView(), "pkId");
        boolean isFromMsg = "wf_msg_center".equals(this.getView().getFormShowParameter().getParentFormId());
        if(isFromMsg && detailId > 0){
            qFilter.and(new QFilter("id","=",detailId));
        }
        // Details are loaded in "dataobjseq" order, which sets the order of the task rows.
        DynamicObject[] projectDetailCurUser = BusinessDataServiceHelper.load("dmw_projectdetail",fields, qFilter.toArray(), "dataobjseq");
        DynamicObjectCollection taskEntryColl = this.getModel().getEntryEntity("reporttasks");
        // The entry collection is cleared before filling, so reloading never duplicates rows.
        taskEntryColl.clear();
        int total = 0;
        int finish = 0;
        for (DynamicObject detail : projectDetailCurUser) {
            DynamicObjectCollection collectResultEntry = detail.getDynamicObjectCollection("collectresultentry");
            DynamicObjectCollection importResultEntry = detail.getDynamicObjectCollection("importresultentry");
            // import result rows grouped by their report organization id
            Map<Long, List<DynamicObject>> orgImportRowMapping = importResultEntry.stream().collect(Collectors.groupingBy(l -> l.getLong(String.join("_", "reportorgid2", "id"))));
            DynamicObject project = detail.getDynamicObject("projectid");
            int seq = 1;
            for (DynamicObject entryRow : collectResultEntry) {
                // A collect row from another reporter, or one with status "3", adds no task row.
                long reporterId = entryRow.getDynamicObject("reportorid").getLong("id");
                if (reporterId == currentUserId) {
                    if(!StringUtils.equals(entryRow.getString("reportstatus"),"3")){
                        total++;
                        DynamicObject taskEntryDynObj = taskEntryColl.addNew();
                        taskEntryDynObj.set("seq", seq);
                        // setEntryValues returns the running finished count, raised by one when
                        // the row's status is "2".
                        finish = this.setEntryValues(taskEntryDynObj, project, detail, entryRow, finish);
                        DynamicObjectCollection taskImportEntryColl = taskEntryDynObj.getDynamicObjectCollection("importresultentry");
                        taskImportEntryColl.clear();
                        // The organization id of the collect row selects its import rows from the
                        // grouping map. When the organization has no import rows, the nested
                        // collection stays empty.
                        Long reportOrg = (Long) entryRow.get("reportorgid_id");
                        List<DynamicObject> orgImportRows = orgImportRowMapping.get(reportOrg);
                        if (orgImportRows != null) {
                            this.setSubEntryValues(orgImportRows, taskImportEntryColl);
                        }
                    }
                }
                // seq advances for every collect row, including skipped ones, so it reflects the
                // position within collectresultentry. For example, if the first row belongs to
                // another user, the current user's row gets seq 2.
                seq++;
            }
        }
        // The placeholders %1$s and %2$s take finish and total. For example, three task rows with
        // one at status "2" give the numbers 1 and 3.
        String msg = ResManager.loadKDString("提报完成（%1$s/%2$s）", "ProjectReportForm_0", "imsc-dmw-platform", new Object[0]);
        Label msgLabel = this.getControl("cpmpleteinfo");
        msgLabel.setText(String.format(msg, finish, total));
    }
    /**
     * Copies the detail and collect-row fields onto a new task row and returns the finished count,
     * raised by one for status "2".
     */
    private int setEntryValues(DynamicObject taskEntryDynObj, DynamicObject project, DynamicObject detail, DynamicObject entryRow, int finish) {
        taskEntryDynObj.set("id", detail.getPkValue());
        taskEntryDynObj.set("projectid", project);
        taskEntryDynObj.set("collecttasknumber",detail.get("dataobjseq"));
        Object dataType = detail.get("datatype");
        DynamicObject stdDataObj = detail.getDynamicObject("dataobjid");
        DynamicObject impScheme = detail.getDynamicObject("impscheme");
        // The displayed data-object name comes from the data object for type "1" and from the
        // import scheme for type "2". For other types, "dataobj" is left unset.
        if("1".equals(dataType)){
            taskEntryDynObj.set("dataobj", stdDataObj.getLocaleString("name").getLocaleValue());
        }else if("2".equals(dataType)){
            taskEntryDynObj.set("dataobj", impScheme.getLocaleString("name").getLocaleValue());
        }
        taskEntryDynObj.set("datatype", dataType);
        taskEntryDynObj.set("dataobjid", stdDataObj);
        taskEntryDynObj.set("datatemplateid", detail.get("datatemplateid"));
        taskEntryDynObj.set("impscheme", impScheme);
        String status = (String) entryRow.get("reportstatus");
        taskEntryDynObj.set("reportstatus", status);
        if (StringUtils.equals(status, "2")) {
            finish++;
        }
        taskEntryDynObj.set("enddatetime", detail.get("enddatetime"));
        taskEntryDynObj.set("datadescription", detail.get("datadescription"));
        taskEntryDynObj.set("reportorgid", entryRow.get("reportorgid"));
        taskEntryDynObj.set("reportorid", entryRow.get("reportorid"));
        // Keeps the collect row id on the task row. The operations and checkCanUpload later use
        // this id to find the exact collect row.
        taskEntryDynObj.set("collectresultentryid", entryRow.getLong("id"));
        return finish;
    }
    /**
     * Copies each import-result row into the task row's nested collection, numbering from 1 in
     * list order.
     */
    private void setSubEntryValues(List<DynamicObject> orgImportRows, DynamicObjectCollection taskImportEntryColl) {
        int seq = 1;
        for (DynamicObject importRow : orgImportRows) {
            DynamicObject taskImportEntryDynObj = taskImportEntryColl.addNew();
            taskImportEntryDynObj.set("seq", seq);
            taskImportEntryDynObj.set("filename", importRow.get("filename"));
            DynamicObjectCollection fileCollection = importRow.getDynamicObjectCollection("file");
            // Only the first attachment's URL is kept. Rows without attachments get no fileurl,
            // which leaves nothing to download.
            if(!fileCollection.isEmpty()){
                DynamicObject file = fileCollection.get(0);
                DynamicObject fileBaseData = file.getDynamicObject("fbasedataid");
                taskImportEntryDynObj.set("fileurl",fileBaseData.getString("url"));
            }
            String dataStatus = importRow.getString("datastatus");
            taskImportEntryDynObj.set("datastatus", dataStatus);
            taskImportEntryDynObj.set("errorfile", importRow.get("errorfile"));
            taskImportEntryDynObj.set("logid", importRow.get("logid"));
            taskImportEntryDynObj.set("errormsg", importRow.get("errormsg"));
            taskImportEntryDynObj.set("reportorgid2", importRow.get("reportorgid2"));
            taskImportEntryDynObj.set("reportorid2", importRow.get("reportorid2"));
            taskImportEntryDynObj.set("reportdate", importRow.get("reportdate"));
            taskImportEntryDynObj.set("confirmerid", importRow.get("confirmerid"));
            taskImportEntryDynObj.set("confirmdate", importRow.get("confirmdate"));
            taskImportEntryDynObj.set("importorid", importRow.get("importorid"));
            taskImportEntryDynObj.set("importdate", importRow.get("importdate"));
            // Keeps the source row id, which beforeDoOperation sends as "importresultentryid".
            taskImportEntryDynObj.set("importresultentryid", importRow.getLong("id"));
            seq++;
        }
    }

    /**
     * Saves the first selected row to the page cache, refreshes the view, and then reselects the
     * old rows if they are still in range.
     */
    private void refreshAndSelectRow() {
        EntryGrid control = this.getControl("reporttasks");
        int[] selectRowIndexs = control.getSelectRows();
        // With nothing selected, the cache keeps its previous value, so afterBindData may reuse an
        // earlier row.
        if (!CommonUtils.isNull(selectRowIndexs)) {
            this.getView().getPageCache().put("refresh", String.valueOf(selectRowIndexs[0]));
        }
        // Refreshing triggers beforeBindData and afterBindData again. afterBindData reads the
        // cached row during that pass.
        this.getView().invokeOperation("refresh");
        // The largest selected index decides whether the old selection still fits, and an empty
        // selection gives 0.
        int selectRow= Arrays.stream(selectRowIndexs).reduce(Integer::max).orElse(0);
        // For example, with selected rows {1, 4} and end index 5, the rows are reselected. With
        // end index 4 they are left unselected.
        if (selectRowIndexs.length>0 && control.getEntryData().getEndIndex()>0 && selectRow<control.getEntryData().getEndIndex()) {
            EntryGrid entryGrid = this.getControl("reporttasks");
            entryGrid.selectRows(selectRowIndexs, selectRowIndexs[0]);
        }
    }

    /**
     * Opens the upload form as a modal dialog and passes it the selected task's ids, data type and
     * import scheme.
     */
    private void showDataUploadPanel() {
        EntryGrid entryEntity = this.getControl("reporttasks");
        int[] selectRows = entryEntity.getSelectRows();
        long reportOrgId = 0;
        // Uses the first selected row. checkCanUpload has already cancelled the operation when
        // nothing is selected.
        DynamicObject entryDynObj = this.getModel().getEntryRowEntity("reporttasks", selectRows[0]);
        DynamicObject reportOrg = entryDynObj.getDynamicObject("reportorgid");
        if (reportOrg != null) {
            reportOrgId = reportOrg.getLong("id");
        }
        // The organization filter list holds just the task's report organization, or 0 when the
        // row has none.
        List<Long> allReportOrgIdList = new ArrayList<>(2);
        allReportOrgIdList.add(reportOrgId);
        DynamicObject dataTemplate = entryDynObj.getDynamicObject("datatemplateid");
        // The task row's primary key was set from the project-detail id in setEntryValues, so it
        // is sent as "collectId".
        long pkValue = (Long) entryDynObj.getPkValue();
        long dataTemplateId = DynamicObjectUtils.getPkValue(dataTemplate);
        String number = DynamicObjectUtils.getString(entryDynObj.getDynamicObject("dataobjid"),"number");
        String dataType = DynamicObjectUtils.getString(entryDynObj,"datatype");
        long schemeId = DynamicObjectUtils.getPkValue(entryDynObj,"impscheme");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("dmw_fileupload");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("collectId", pkValue);
        formShowParameter.setCustomParam("BillFormId", number);
        formShowParameter.setCustomParam("datatemplateid", dataTemplateId);
        formShowParameter.setCustomParam("reportorgid", reportOrgId);
        formShowParameter.setCustomParam("filterOrgIdList", allReportOrgIdList);
        formShowParameter.setCustomParam("datatype", dataType);
        formShowParameter.setCustomParam("impscheme", schemeId);
        // The callback action "dataupload" is what closedCallBack matches to refresh the grid.
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "dataupload"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Sets the container caption to a fixed prefix joined by "-" to the given row's data-object
     * name.
     */
    private void updateContainerName(int selectRow) {
        Map<String, Object> props = new HashMap<>(1);
        String suffix = (String) this.getModel().getValue("dataobj", selectRow);
        // An empty name leaves the caption unchanged, for example when the grid has no rows.
        if(StringUtil.isNotEmpty(suffix)){
            String containerName = ResManager.loadKDString("提报数据列表", "ProjectReportForm_3", "imsc-dmw-platform", new Object[0]);
            props.put("text", new LocaleString(String.join("-",containerName,suffix)));
            this.getView().updateControlMetadata("advconap1", props);
        }
    }

    /**
     * Downloads the error file of the current import-result row, if that row has one.
     */
    private void doDownloadErrorFile(){
        int rowIndex = this.getModel().getEntryCurrentRowIndex("importresultentry");
        String errorFileUrl = (String) this.getModel().getValue("errorfile",rowIndex);
        if(StringUtils.isNotEmpty(errorFileUrl)){
            IClientViewProxy proxy=this.getView().getService(IClientViewProxy.class);
            proxy.addAction("download",errorFileUrl);
        }
    }

    /**
     * The clicked row's stored file path is joined to the domain context URL of the attachment
     * download endpoint, and the result is sent to the client as a download action.
     */
    private void doDownloadSrcFile(int rowIndex){
        String fileName = (String) this.getModel().getValue("filename",rowIndex);
        // Rows without a file name start no download, even if they have a URL.
        if(StringUtils.isNotEmpty(fileName)){
            String url = (String) this.getModel().getValue("fileurl",rowIndex);
            String downURL =  UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + url;
            IClientViewProxy proxy=this.getView().getService(IClientViewProxy.class);
            proxy.addAction("download",downURL);
        }
    }

    /**
     * Reloads the project detail from the database and cancels the upload when the collect row
     * fails any check, showing a matching tip.
     */
    private void checkCanUpload(BeforeDoOperationEventArgs args) {
        EntryGrid entryEntity = this.getControl("reporttasks");
        int[] selectRows = entryEntity.getSelectRows();
        if (CommonUtils.isNull(selectRows)) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择提报任务清单分录行。", "ProjectReportForm_2", "imsc-dmw-platform", new Object[0]));
            return;
        }
        DynamicObject entryDynObj = this.getModel().getEntryRowEntity("reporttasks", selectRows[0]);
        long id = entryDynObj.getLong("id");
        long resultEntryId = entryDynObj.getLong("collectresultentryid");
        DynamicObject projectDetail = BusinessDataServiceHelper.loadSingle(id, "dmw_projectdetail");
        DynamicObjectCollection collectResultColl = projectDetail.getDynamicObjectCollection("collectresultentry");
        // Finds the collect row whose id matches the task row. If none matches, an empty
        // DynamicObject takes its place.
        DynamicObject collectResult = collectResultColl.stream().filter(p -> p.getLong("id") == resultEntryId).findFirst().orElseGet(DynamicObject::new);
        DynamicObject collectProjectObj = projectDetail.getDynamicObject("projectid");
        String projectStatus = collectProjectObj.getString("projectstatus");
        // Project status "C" stops the upload immediately.
        if("C".equals(projectStatus)){
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("收集任务已完成现已无法提报，请联系收集负责人处理。", "ProjectReportForm_4", "imsc-dmw-platform", new Object[0]));
            return;
        }
        String reportStatus = collectResult.getString("reportstatus");
        // Only collect rows with status "1" may upload. This check reads fresh database data, not
        // the grid.
        if(!"1".equals(reportStatus)){
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("仅提报任务状态为待提报可上传文件", "ProjectReportForm_5", "imsc-dmw-platform", new Object[0]));
            return;
        }
        Date now= new Date();
        Date endDateTime = projectDetail.getDate("enddatetime");
        // Past the end time, the operation is cancelled with the formatted deadline, but the
        // method does not return, so the reporter check below still runs.
        if(endDateTime != null && now.after(endDateTime)){
            SimpleDateFormat dateFormat = new SimpleDateFormat(ResManager.loadKDString("yyyy年MM月dd日HH:mm:ss", "ProjectReportForm_6", "imsc-dmw-platform", new Object[0]));
            String tips = String.format(ResManager.loadKDString("收集任务截止时间为%s，现已无法提报，请联系收集负责人处理。", "ProjectReportForm_7", "imsc-dmw-platform", new Object[0]),dateFormat.format(endDateTime));
            this.getView().showTipNotification(tips);
            args.setCancel(true);
        }
        DynamicObject reportUser = collectResult.getDynamicObject("reportorid");
        DynamicObject org = collectResult.getDynamicObject("reportorgid");
        long userId = reportUser.getLong("id");
        // Compares the reporter now stored in the database with the current user and names the
        // report organization in the tip when they differ.
        if (UserServiceHelper.getCurrentUserId() != userId) {
            String tips = ResManager.loadKDString("提报组织“%1$s”，提报负责人已修改，请刷新页面后再试", "ProjectReportForm_8", "imsc-dmw-platform", new Object[0]);
            this.getView().showTipNotification(String.format(tips, org.getLocaleString("name").getLocaleValue()));
            args.setCancel(true);
        }
    }
    /**
     * Opens the import log for the selected import-result row, with a scheme-based view when the
     * task's data type is "2".
     */
    private void showDataImportLog(){
        EntryGrid entryEntity = this.getControl("reporttasks");
        int[] selectRows = entryEntity.getSelectRows();
        if(selectRows.length!= 0){
            Object dataType= this.getView().getModel().getValue("datatype", selectRows[0]);
            EntryGrid resultEntity = this.getControl("importresultentry");
            int[] resultRows= resultEntity.getSelectRows();
            // Requires exactly one selected task row and reads the first selected import-result
            // row's log id. The log opens only when that id is positive.
            if(selectRows.length==1 ){
                Long logId= (Long) this.getModel().getValue("logid", resultRows[0]);
                if(logId >0){
                    if("2".equals(dataType)){
                        ImportUtil.showDataImportLogByScheme(this.getView(),logId);
                    }else{
                        ImportUtil.showDataImportLog(this.getView(),logId);
                    }
                }
            }
        }
    }

    /**
     * For each import-result row of the given task row, shows or hides the "downloaderrorfile" and
     * "viewerrorlog" items in the operation column.
     */
    private void hideViewLogOp (int rowIndex) {
        Object dataType= this.getView().getModel().getValue("datatype", rowIndex);
        EntryGrid importResultGrid=this.getControl("importresultentry");
        List<String>opeIds=new ArrayList<>(2);
        opeIds.add("downloaderrorfile");
        opeIds.add("viewerrorlog");
        List<String>errorFilelist=new ArrayList<>(1);
        // errorFilelist holds only "downloaderrorfile", so that item can be hidden alone.
        errorFilelist.add(opeIds.get(0));
        DynamicObject taskEntry = this.getModel().getEntryRowEntity("reporttasks",rowIndex);
        // A task row index with no entity, such as in an empty grid, changes nothing.
        if(taskEntry == null){
            return;
        }
        DynamicObjectCollection importResultEntry= taskEntry.getDynamicObjectCollection("importresultentry");
        int index=0;
        for (DynamicObject result : importResultEntry) {
            String dataStatus = result.getString("datastatus");
            // reset the row's hidden operations before applying the status rules
            importResultGrid.hideOperateItems("operationcolumnap",index,null);
            // A row whose status is not "4" loses both items. A status "4" row keeps both, except
            // that data type "2" loses the error-file download. For example, a type "2" row at
            // status "4" shows only the log view.
            if (!"4".equals(dataStatus)) {
                importResultGrid.hideOperateItems("operationcolumnap",index,opeIds);
            }else {
                if ("2".equals(dataType)) {
                    importResultGrid.hideOperateItems("operationcolumnap",index,errorFilelist);
                }
            }
            index++;
        }
    }
}
