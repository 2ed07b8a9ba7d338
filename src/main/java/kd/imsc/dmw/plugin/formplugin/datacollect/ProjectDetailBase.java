/*
 * Backs a project detail page with two entry grids, collect results and import results, linking
 * their toolbar operations, cell clicks and pop-up answers. beforeDoOperation either passes the
 * selected entry ids to the server as JSON option variables or cancels upload and import when
 * their checks fail. afterDoOperation then acts on successful operations, often by opening a
 * confirm box or child form. The answer comes back through confirmCallBack or closedCallBack under
 * the same action id. The row selection for quick authorization is kept in the page cache between
 * the prompt and the answer. Scheme-type data (datatype "2") imports by saving a task and
 * submitting a background job, and other data opens an import panel.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.imsc.dmw.engine.multiimport.MultiImportServiceTaskImpl;
import kd.imsc.dmw.engine.multiimport.helper.ImportServiceManagerHelper;
import kd.imsc.dmw.engine.multiimport.helper.MultiImpTaskHelper;
import kd.imsc.dmw.enums.MultiImpTaskStatusEnum;
import kd.imsc.dmw.helper.MultiImpAttachmentHelper;
import kd.imsc.dmw.helper.MultiImpSchemeHelper;
import kd.imsc.dmw.plugin.formplugin.datacollect.impt.ImportUtil;
import kd.imsc.dmw.plugin.formplugin.datacollect.upload.UploadUtil;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.FileUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.dmw.utils.StringUtils;
import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

/**
 * Implements CellClickListener so that clicks on the filename and errorfile columns of the
 * import-result grid start downloads. The plugin also registers itself as the item click listener
 * of both grid toolbars.
 */
public class ProjectDetailBase extends AbstractImbdBdEditPlugin implements CellClickListener{
    /**
     * Page-cache key for the JSON array of collect-result row indexes captured when the
     * quick-authorization prompt is shown. fastMandate reads it back, and declining the prompt
     * clears it.
     */
    private static final String CACHE_FAST_MANDATE_SELECT = "fastMandateSelectRow";
    /**
     * Operation key invoked to reload the page after child forms close or after data is changed.
     */
    private static final String REFRESH = "refresh";

    @Override
    public void registerListener(EventObject e){
        // Both toolbars are checked for null because either may be absent from the form, while the
        // import-result grid is expected to exist; it receives the cell click listener used by
        // cellClick.
        super.registerListener(e);
        Toolbar toolbar = this.getView().getControl("toolbar_collectnresultent");
        if(toolbar != null){
            toolbar.addItemClickListener(this);
        }
        Toolbar importToolbar = this.getView().getControl("toolbar_importresultentry");
        if(importToolbar != null){
            importToolbar.addItemClickListener(this);
        }
        EntryGrid importResultEntry = this.getControl("importresultentry");
        importResultEntry.addCellClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e){
        // Before binding, the collect summary label is refreshed and the per-row log operations
        // are hidden according to each import row's status.
        super.beforeBindData(e);
        this.setCollectResultLabel();
        this.hideViewLogOp();
    }

    @Override
    public void cellClick(CellClickEvent evt){
        // Both download helpers read the entry's current row index, so they act on the row whose
        // cell was clicked.
        String fieldKey = evt.getFieldKey();
        if("filename".equals(fieldKey)){
            this.doDownloadSrcFile();
        }else if("errorfile".equals(fieldKey)){
            this.doDownloadErrorFile();
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt){
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // The callback id is the one given when the confirm was shown; editreportor and taskurging
        // proceed only on a Yes result.
        String key = e.getCallBackId();
        switch (key) {
            case "editreportor":
                if (e.getResult() == MessageBoxResult.Yes) {
                    this.showUserF7TreeList();
                }
                break;
            case "taskurging":
                if (e.getResult() == MessageBoxResult.Yes) {
                    this.taskUrging();
                }
                break;
            case "taskpermission":
                if (e.getResult() == MessageBoxResult.Yes) {
                    this.fastMandate();
                } else {
                    // For taskpermission, any result other than Yes clears the cached selection so
                    // that a later prompt cannot reuse stale row indexes.
                    this.getView().getPageCache().put(CACHE_FAST_MANDATE_SELECT, null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Closing the taskassign, dataupload, dataimport or importing job forms triggers a refresh
        // so the grids show what changed there; editreportor carries back the user picked in the
        // user list.
        String actionId = e.getActionId();
        switch (actionId) {
            case "taskassign":
                this.getView().invokeOperation(REFRESH);
                break;
            case "editreportor":
                // The return data is the selection from the list opened by showUserF7TreeList;
                // editProjectDetailReportorUser returns early when CommonUtils.isNull reports it
                // empty.
                ListSelectedRowCollection rowColl = (ListSelectedRowCollection) e.getReturnData();
                this.editProjectDetailReportorUser(rowColl);
                break;
            case "dataupload":
                this.getView().invokeOperation(REFRESH);
                break;
            case "dataimport":
            case "importingCallBack":
                this.getView().invokeOperation(REFRESH);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Runs before the server operation so selected entry ids can travel with it as option
        // variables, and so that upload and import can be cancelled by validation.
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String key = operate.getOperateKey();
        if("taskcancel".equals(key) || "taskfinish".equals(key)){
            EntryGrid entryGrid = this.getControl("collectresultentry");
            int[] selectRows = entryGrid.getSelectRows();
            // When no rows are selected, no selectentryid variable is set at all.
            if(!CommonUtils.isNull(selectRows)){
                List<Long> collectEntryIdList = new ArrayList<>(selectRows.length);
                for (int rowIndex : selectRows) {
                    collectEntryIdList.add(this.getModel().getEntryRowEntity("collectresultentry", rowIndex).getLong("id"));
                }
                // The ids are sent as a JSON list; for example, selected rows 0 and 2 holding
                // entry ids 101 and 105 become "[101,105]".
                operate.getOption().setVariableValue("selectentryid", SerializationUtils.toJsonString(collectEntryIdList));
            }
        }else if("dataenable".equals(key) || "canceldataconfirm".equals(key)){
            EntryGrid entryGrid = this.getControl("importresultentry");
            int[] selectRows = entryGrid.getSelectRows();
            if(!CommonUtils.isNull(selectRows)){
                List<Long> importEntryIdList = new ArrayList<>(selectRows.length);
                for (int rowIndex : selectRows) {
                    importEntryIdList.add(this.getModel().getEntryRowEntity("importresultentry", rowIndex).getLong("id"));
                }
                // Same pattern as above, but with import-result entry ids under
                // selectimportentryid.
                operate.getOption().setVariableValue("selectimportentryid", SerializationUtils.toJsonString(importEntryIdList));
            }
        }else if("dataupload".equals(key)){
            // The check helpers call e.setCancel(true) when validation fails, which stops the
            // operation before it runs.
            this.checkCanUpload(e);
        }else if("dataimport".equals(key)){
            this.checkCanImport(e);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e){
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // Follow-up steps run only when an operation result exists and reports success, so a
        // failed operation opens no dialog.
        boolean isSuccess = e.getOperationResult() != null && e.getOperationResult().isSuccess();
        if (isSuccess){
            switch (key){
                case "taskassign":
                    List<Long> detailIdList = new ArrayList<>(1);
                    detailIdList.add(this.getModel().getDataEntity().getLong("id"));
                    // After assignment, the project authorization form opens for this detail's id
                    // only.
                    ProjectAuthFormUtil.showProjectAuthByDetailId(this.getView(), this, detailIdList);
                    break;
                case "editreportor":
                    EntryGrid entryEntity = this.getControl("collectresultentry");
                    int[] selectRows = entryEntity.getSelectRows();
                    // Several selected rows need a confirmation first, and the Yes answer reaches
                    // confirmCallBack under editreportor to open the same user list as the
                    // single-row case; for example, 3 selected rows show the count 3 in the
                    // prompt.
                    if(selectRows.length > 1){
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("editreportor", this);
                        this.getView().showConfirm(String.format(ResManager.loadKDString("已选择%s行数据，请确认是否修改提报负责人？", "ProjectDetailBase_2",
                                "imsc-dmw-platform", new Object[0]), selectRows.length),
                                "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    }else if(selectRows.length == 1){
                       this.showUserF7TreeList();
                    }else {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择需要处理的数据行。","ProjectDetailBase_16", "imsc-dmw-platform", new Object[0]));
                    }
                    break;
                case "templatedown":
                    long detailId = this.getModel().getDataEntity().getLong("id");
                    // A non-positive record id skips the template download entirely.
                    if (detailId > 0){
                        Object dataType = this.getModel().getValue("datatype");
                        int rowIndex = (Integer) this.getModel().getValue("entryseq");
                        // datatype "2" downloads the template defined by the import scheme, and
                        // any other value uses the data object's form id and data template;
                        // entryseq is passed to both as the row index.
                        if("2".equals(dataType)){
                            Object impScheme = this.getModel().getValue("impscheme");
                            long impSchemeId = DynamicObjectUtils.getPkValue((DynamicObject)impScheme);
                            ProjectAllBaseUtil.downloadImportTemplateByScheme(this.getView(), impSchemeId, rowIndex);
                        }else {
                            String formId = DynamicObjectUtils.getStrPkValue(this.getModel().getDataEntity(), "dataobjid");
                            long templateId = DynamicObjectUtils.getPkValue(this.getModel().getDataEntity(), "datatemplateid");
                            try {
                                ProjectAllBaseUtil.downloadImportTemplate(this.getView(), formId, templateId, rowIndex);
                            } catch (IOException ex) {
                                // The checked IOException is rethrown as KDBizException carrying
                                // the original message.
                                throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
                            }
                        }
                    }
                    break;
                case "dataupload":
                    // This is reached only if checkCanUpload did not cancel the operation in
                    // beforeDoOperation.
                    showDataUploadPanel();
                    break;
                case "dataimport":
                    Object dataType = this.getModel().getValue("datatype");
                    // Scheme-type data runs a background import job instead of opening the import
                    // panel.
                    if("2".equals(dataType)){
                        this.dataImportByScheme();
                    }else {
                        showDataImportPanel();
                    }
                    break;
                case "dataimportlog":
                    showDataImportLog();
                    break;
                case "taskcancel":
                case "taskenable":
                case "taskfinish":
                case "canceltaskfinish":
                    // 更新分录页面提说明
                    this.setCollectResultLabel();
                    break;
                case "importrefresh":
                    // Also reached for viewerrorlog and downloaderrorfile below, which reuse the
                    // same helpers as the cell click and row operations.
                    this.getView().invokeOperation(REFRESH);
                    break;
                case "taskurging":
                    EntryGrid collectEntryEntity = this.getControl("collectresultentry");
                    int[] selectRowIndexs = collectEntryEntity.getSelectRows();
                    // Which validation and prompt are used depends on whether any rows are
                    // selected; see showTaskUrgingConfirm.
                    this.showTaskUrgingConfirm(selectRowIndexs);
                    break;
                case "downloaderrorfile":
                    this.doDownloadErrorFile();
                    break;
                case "viewerrorlog":
                    this.showDataImportLog();
                    break;
                case "datacancel":
                case "dataenable":
                case "dataconfirm":
                case "canceldataconfirm":
                    // A data status change can change which rows should show the log operations,
                    // so the operation column is worked out again.
                    this.hideViewLogOp();
                    break;
                case "taskpermission":
                    EntryGrid collectEntryGrid = this.getControl("collectresultentry");
                    String tip;
                    // The prompt wording distinguishes all rows (nothing selected) from selected
                    // rows, matching fastMandate, which treats an empty selection as every row.
                    if(CommonUtils.isNull(collectEntryGrid.getSelectRows())){
                        tip = ResManager.loadKDString("将给通过预置角色给所有分录中“提报负责人”授予对应提报组织“数据提报”菜单权限，是否确认操作？","ProjectDetailBase_8", "imsc-dmw-platform", new Object[0]);
                    }else {
                        tip = ResManager.loadKDString("将给通过预置角色给选中分录中“提报负责人”授予对应提报组织“数据提报”菜单权限，是否确认操作？","ProjectDetailBase_9", "imsc-dmw-platform", new Object[0]);
                    }
                    // The selection is cached because the answer arrives in a later request
                    // through confirmCallBack, where fastMandate parses it back into row indexes.
                    String selectRowStr = SerializationUtils.toJsonString(collectEntryGrid.getSelectRows());
                    this.getView().getPageCache().put(CACHE_FAST_MANDATE_SELECT, selectRowStr);
                    this.getView().showConfirm(tip, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("taskpermission",this));
                    break;
                default:
                    break;
            }
        }
    }

    private void doDownloadErrorFile(){
        // Called from both the errorfile cell click and the downloaderrorfile row operation; a row
        // without an error file URL does nothing.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("importresultentry");
        // Uses the error file of the current (clicked) row.
        String errorFileUrl = (String) this.getModel().getValue("errorfile", rowIndex);
        if (StringUtils.isNotEmpty(errorFileUrl)) {
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            // The file mapping for the error URL is written against this dmw_projectdetail record
            // id before the client is told to download it.
            FileUtils.syncWriteFileBillMapping("", "dmw", errorFileUrl,
                    "dmw_projectdetail", "file",
                    this.getModel().getDataEntity().getString("id"), "", 0L);
            // The download is queued as a client action on the view proxy rather than streamed by
            // this method.
            proxy.addAction("download", errorFileUrl);
        }
    }

    private void doDownloadSrcFile() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("importresultentry");
        String fileName = (String)this.getModel().getValue("filename", rowIndex);
        // Triggered by a click in the filename column; a row with an empty filename is ignored.
        if (StringUtils.isNotEmpty(fileName)) {
            // Only the first attachment of the current (clicked) row is downloaded.
            MulBasedataDynamicObjectCollection fileCollection = (MulBasedataDynamicObjectCollection) this.getModel().getValue("file", rowIndex);
            DynamicObject file = fileCollection.get(0);
            DynamicObject fileBaseData = file.getDynamicObject("fbasedataid");
            String url = fileBaseData.getString("url");
            // The download URL is the domain context URL followed by the attachment download path
            // with the stored url appended; for example, a stored url of /x/a.xlsx gives
            // <context>/attachment/download.do?path=/x/a.xlsx.
            String downURL = UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + url;
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.addAction("download", downURL);
        }
    }

    private void fastMandate(){
        // Grants the preset role to each report owner for the report organizations of the chosen
        // collect rows, then reports the outcome.
        String collectSelectRow = this.getView().getPageCache().get(CACHE_FAST_MANDATE_SELECT);
        // Reads the row indexes cached by the taskpermission branch of afterDoOperation.
        List<Integer> selectRowsList = SerializationUtils.fromJsonString(collectSelectRow, List.class);

        DynamicObjectCollection collectEntryData = this.getModel().getEntryEntity("collectresultentry");

        // assignInfo groups organizations by user; for example, rows (user 7, org 1), (user 7, org
        // 2) and (user 9, org 1) give {7:[1,2], 9:[1]}. If one user has the same org on two rows,
        // that org is listed twice for that user.
        Map<Long, List<Long>> assignInfo = new HashMap<>(8);    //用户-组织
        // Every org is mapped to FALSE, so repeated orgs collapse into one key.
        Map<Long, Boolean> orgInfo = new HashMap<>(8);  //组织-非单一组织

        // An empty cached selection means all rows, so the indexes 0 to size-1 are added.
        if(selectRowsList.isEmpty()){
            selectRowsList.addAll(IntStream.range(0, collectEntryData.size()).boxed().collect(Collectors.toList()));
        }

        for(Integer row :selectRowsList){
            Long orgId = (Long) collectEntryData.get(row).getDynamicObject("reportorgid").getPkValue();  //依次获取提报组织
            Long userId = (Long) collectEntryData.get(row).getDynamicObject("reportorid").getPkValue();  //依次获取提报负责人
            assignInfo.computeIfAbsent(userId, k -> new ArrayList<>()).add(orgId);
            orgInfo.put(orgId, Boolean.FALSE);
        }

        // The boolean result alone decides whether a success notification or a failure tip is
        // shown.
        boolean assignResult = PermissionServiceHelper.roleAssignUserOrg("3RU2WV2ALFCE", assignInfo, orgInfo,true);
        String tips = assignResult ? ResManager.loadKDString("快速授权成功。","ProjectDetailBase_3","imsc-dmw-platform", new Object[0])
                : ResManager.loadKDString("快速授权失败。","ProjectDetailBase_4","imsc-dmw-platform", new Object[0]);
        if (assignResult){
            this.getView().showSuccessNotification(tips);
        }else {
            this.getView().showTipNotification(tips);
        }
    }

    private void showTaskUrgingConfirm(int[] selectRowIndexs) {
        // With no selection, every row is checked and the confirm appears if any row has status
        // "1". With a selection, all selected rows must have status "1". For example, 3 selected
        // rows with 2 in status "1" show a tip, while 3 of 3 show the confirm.
        if (CommonUtils.isNull(selectRowIndexs)){
            int rowCount = this.getModel().getEntryRowCount("collectresultentry");
            // Builds the index array of every collect row, 0 to rowCount-1.
            selectRowIndexs = new int[rowCount];
            for (int i = 0; i < rowCount; i++) {
                selectRowIndexs[i] = i;
            }
            // 判断选中分录行是否有数据行处于待提报
            int count = this.verifyReportStatus(selectRowIndexs);
            // When the count is zero, verifyReportStatus has already shown its tip, so nothing
            // more happens here.
            if (count > 0){
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("taskurging", this);
                this.getView().showConfirm(
                        ResManager.loadKDString("将推送消息至所有待提报状态任务负责人，请确认是否发送催办通知？","ProjectDetailBase_11", "imsc-dmw-platform", new Object[0]),
                        "",
                        MessageBoxOptions.YesNo,
                        ConfirmTypes.Default, confirmCallBacks);
            }
        } else {
            // 判断选中分录行是否有数据行处于待提报
            int count = this.verifyReportStatus(selectRowIndexs);
            if (count > 0){
                // Partial matches are refused, so the urge is sent only when every selected row is
                // pending.
                if (count == selectRowIndexs.length){
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("taskurging", this);
                    this.getView().showConfirm(
                            ResManager.loadKDString("将推送消息至选中提报任务负责人，请确认是否发送催办通知？","ProjectDetailBase_12", "imsc-dmw-platform", new Object[0]),
                            "",
                            MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, confirmCallBacks);
                }else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("选中的分录行需全部为待提报状态时，才允许任务催办。","ProjectDetailBase_13","imsc-dmw-platform", new Object[0]));
                }
            }
        }
    }

    private int verifyReportStatus(int[] selectRowIndexs) {
        // Counts the given rows whose reportstatus is "1", the status the messages call pending
        // report. It shows a tip itself when the count is zero, and callers compare the count with
        // the number of indexes.
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("collectresultentry");
        int statusCount = 0;
        for (int rowIndex : selectRowIndexs) {
            DynamicObject row = entryColl.get(rowIndex);
            if ("1".equals(row.getString("reportstatus"))){
                statusCount = statusCount + 1;
            }
        }

        if (statusCount == 0){
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有待提报状态任务，不允许任务催办。","ProjectDetailBase_14","imsc-dmw-platform", new Object[0]));
        }
        return statusCount;
    }

    private void showUserF7TreeList(){
        // Opens the bos_user list filtered to enabled users, with externalUserType set to all;
        // closing it returns to closedCallBack under editreportor.
        ListShowParameter listParameter = ShowFormHelper.createShowListForm("bos_user", false);
        List<QFilter> rangeFilterList = new ArrayList<>();
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        rangeFilterList.add(enableFilter);
        listParameter.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
        listParameter.setCustomParam("externalUserType", "all");
        listParameter.setCloseCallBack(new CloseCallBack(this, "editreportor"));
        this.getView().showForm(listParameter);
    }

    private void editProjectDetailReportorUser(ListSelectedRowCollection rowColl){
        // Loads this detail from the database and sets the first picked user as reportorid on the
        // collect entries whose ids match the grid's selected rows. It then saves with a mutex
        // option; a project status of C stops the change with a tip before any save.
        if(CommonUtils.isNull(rowColl)){
            return;
        }

        // Only idList.get(0) is used below, so with several picks the first user wins.
        List<Object> idList = rowColl.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject("dmw_projectdetail").getDynamicObjectType();
        // The changes are made on a freshly loaded object, not on the page model, and the page is
        // refreshed after a successful save to show them.
        DynamicObject[] detailDynObjs = BusinessDataServiceHelper.load(new Object[]{this.getModel().getDataEntity().getPkValue()}, type);

        EntryGrid entryEntity = this.getControl("collectresultentry");
        int[] selectRows = entryEntity.getSelectRows();
        // Entry ids, not row indexes, link the page selection to the entries of the loaded object.
        List<Long> resultIdList = new ArrayList<>(selectRows.length);
        for(int selectRow : selectRows){
            resultIdList.add(this.getModel().getEntryRowEntity("collectresultentry", selectRow).getLong("id"));
        }

        String msg = "";
        for(DynamicObject detailDynObj: detailDynObjs){
            String projectStatus = DynamicObjectUtils.getString(detailDynObj.getDynamicObject("projectid"), "projectstatus");
            // A project status of C sets the message and leaves the loop, and the early return
            // below then prevents any save.
            if ("C".equals(projectStatus)) {
                msg = ResManager.loadKDString("项目状态为计划和进行中的数据可以修改提报负责人。","ProjectDetailBase_17", "imsc-dmw-platform", new Object[0]);
                break;
            }
            DynamicObjectCollection entryColl = detailDynObj.getDynamicObjectCollection("collectresultentry");
            for(DynamicObject resultEntry : entryColl){
                if(resultIdList.contains(resultEntry.getLong("id"))){
                    DynamicObjectUtils.setDynamicObjectLPkValue(resultEntry, "reportorid",
                            Long.parseLong(idList.get(0).toString()));
                }
            }
        }
        if (StringUtil.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            return;
        }

        // A failed save shows the operation result; a successful one refreshes the page and shows
        // a success notice.
        if(!CommonUtils.isNull(detailDynObjs)){
            BusinessDataServiceHelper.loadRefence(detailDynObjs, type);
            OperationResult opResult = SaveServiceHelper.saveOperate("dmw_projectdetail", detailDynObjs,
                    CommonUtils.getMutexOperateOption(false));
            if (!opResult.isSuccess()){
                this.getView().showOperationResult(opResult);
            }else {
                this.getView().invokeOperation(REFRESH);
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("修改提报负责人成功。","ProjectDetailBase_15","imsc-dmw-platform", new Object[0]));
            }
        }
    }

    private void showDataUploadPanel(){
        // Opens the dmw_fileupload modal with data read from the database copy of this detail:
        // data object number, template, data type and scheme. It also passes an optional
        // preselected report org and the list of orgs allowed to upload.
        EntryGrid entryEntity = this.getControl("collectresultentry");
        int[] selectRows = entryEntity.getSelectRows();
        long reportOrgId = 0L;

        DynamicObject projectDetail = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(), "dmw_projectdetail");
        DynamicObjectCollection collectResultColl = projectDetail.getDynamicObjectCollection("collectresultentry");
        // A report org is preselected only when exactly one row is selected, that row has an org,
        // and its stored status is "1"; otherwise reportorgid is sent as 0.
        if(selectRows != null && selectRows.length == 1){
            DynamicObject collectResult = this.getModel().getEntryRowEntity("collectresultentry", selectRows[0]);
            DynamicObject reportOrg = collectResult.getDynamicObject("reportorgid");
            long entryId = collectResult.getLong("id");

            // The status comes from the database copy of the entry with the same id; if none
            // matches, orElseGet supplies a new empty DynamicObject.
            DynamicObject dataBaseCollectResult = collectResultColl.stream()
                    .filter(p-> p.getLong("id") == entryId)
                    .findFirst()
                    .orElseGet(DynamicObject::new);
            String reportStatus = dataBaseCollectResult.getString("reportstatus");
            if(reportOrg != null && "1".equals(reportStatus)){
                reportOrgId = reportOrg.getLong("id");
            }
        }

        // Holds the org of every stored row that has an org and status "1", keeping duplicates;
        // for example, two pending rows for org 5 give [5, 5].
        List<Long> allReportOrgIdList =
                collectResultColl.stream().filter(p->p.getDynamicObject("reportorgid") != null && "1".equals(p.getString("reportstatus")))
                .map(p->p.getDynamicObject("reportorgid").getLong("id")).collect(Collectors.toList());

        long dataTemplateId = DynamicObjectUtils.getPkValue(projectDetail, "datatemplateid");
        String number = DynamicObjectUtils.getString(projectDetail.getDynamicObject("dataobjid"),"number");
        String dataType = DynamicObjectUtils.getString(projectDetail, "datatype");
        long schemeId = DynamicObjectUtils.getPkValue(projectDetail, "impscheme");

        long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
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
        // The close callback is built from the class name, so closedCallBack handles dataupload by
        // refreshing the page.
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "dataupload"));
        this.getView().showForm(formShowParameter);
    }

    private void showDataImportPanel(){
        // Opens the import panel for the selected import row and passes each attached file as a
        // map of url, name, size, modify time and a newFormat flag set to TRUE.
        DynamicObject collectObj = (DynamicObject) this.getView().getModel().getValue("dataobjid");
        long collectId = (long) this.getModel().getDataEntity().getPkValue();

        EntryGrid entryEntity = this.getControl("importresultentry");
        int[] selectRows = entryEntity.getSelectRows();

        DynamicObjectCollection importResultEntryData = (DynamicObjectCollection)this.getModel().getValue("importresultentry");
        // Indexing selectRows[0] works because checkCanImport cancels the dataimport operation
        // unless exactly one row is selected.
        DynamicObject selectedData = importResultEntryData.get(selectRows[0]);
        MulBasedataDynamicObjectCollection fileCollection = (MulBasedataDynamicObjectCollection)selectedData.get("file");
        List<Map<String, Object>> fileList = new ArrayList<>(fileCollection.size());
        for(DynamicObject file : fileCollection){
            Map<String, Object> fileMap = new HashMap<>(8);
            DynamicObject baseData = file.getDynamicObject("fbasedataid");
            fileMap.put("url", baseData.getString("url"));
            fileMap.put("name", baseData.getString("name"));
            fileMap.put("size", baseData.getInt("size"));
            fileMap.put("lastModified", baseData.getDate("modifytime"));
            fileMap.put("newFormat", Boolean.TRUE);
            fileList.add(fileMap);
        }

        ImportUtil.showDataImportPanel(this.getView(), collectId, selectedData.getLong("id"), collectObj, fileList, this.getClass().getName());
    }

    private void showDataImportLog(){
        // If exactly one row is selected and it has a positive log id, that log opens directly.
        // Otherwise the positive log ids of the selected rows are collected and a log list opens.
        // Non-scheme data always filters on the data object number, narrowed by the ids when there
        // are any, while scheme data filters by the ids only.
        EntryGrid entryEntity = this.getControl("importresultentry");
        int[] selectRows = entryEntity.getSelectRows();

        Object dataType = this.getView().getModel().getValue("datatype");
        if(selectRows.length == 1){
            Long logId = (Long)this.getModel().getValue("logid", selectRows[0]);
            // A non-positive log id falls through to the list path below.
            if(logId > 0){
                if("2".equals(dataType)){
                    ImportUtil.showDataImportLogByScheme(this.getView(), logId);
                }else {
                    ImportUtil.showDataImportLog(this.getView(), logId);
                }
                return;
            }
        }
        Set<Long> logIds = new HashSet<>();
        for(int selectRow : selectRows){
            Long logId = (Long)this.getModel().getValue("logid", selectRow);
            if(logId > 0){
                logIds.add(logId);
            }
        }
        if("2".equals(dataType)){
            ImportUtil.showDataImportLogListByScheme(this.getView(), new QFilter("id", "in", logIds));
        }else {
            DynamicObject collectObj = (DynamicObject) this.getView().getModel().getValue("dataobjid");
            String number = collectObj.getString("number");
            QFilter qFilter = new QFilter("sourceobj", "=", number);
            // With no ids, the list shows every log for this data object number.
            if (!logIds.isEmpty()){
                qFilter.and(new QFilter("id", "in", logIds));
            }
            ImportUtil.showDataImportLogList(this.getView(), qFilter);
        }
    }

    private void setCollectResultLabel(){
        // Shows the summary text computed for this detail's id in collectresult_label.
        String resultMsg = ProjectAllBaseUtil.getCollectResultMsg(this.getModel().getDataEntity().getLong("id"));
        Label msgLabel = this.getControl("collectresult_label");
        msgLabel.setText(resultMsg);
    }

    private void hideViewLogOp() {
        // Rows whose datastatus is not "4" lose both the download-error-file and view-error-log
        // operations. Status "4" rows on scheme data (datatype "2") lose only download-error-file,
        // so they keep view-error-log alone.
        EntryGrid importResultGrid = this.getControl("importresultentry");
        List<String> opeIds = new ArrayList<>(2);
        opeIds.add("downloaderrorfile");
        opeIds.add("viewerrorlog");
        List<String> errorFilelist = new ArrayList<>(1);
        // Holds only downloaderrorfile, the first entry of opeIds.
        errorFilelist.add(opeIds.get(0));

        DynamicObjectCollection importResultEntry = (DynamicObjectCollection) this.getModel().getValue("importresultentry");
        Object dataType = this.getModel().getValue("datatype");
        // index follows the grid row of each entry, because hideOperateItems takes a row index.
        int index = 0;
        for (DynamicObject result : importResultEntry) {
            String dataStatus = result.getString("datastatus");
            if (!"4".equals(dataStatus)) {
                importResultGrid.hideOperateItems("operationcolumnap", index, opeIds);
            }else if("2".equals(dataType)){
                importResultGrid.hideOperateItems("operationcolumnap", index, errorFilelist);
            }
            index++;
        }
    }

    private void taskUrging(){
        // Runs after the Yes answer and reads the grid selection again, with an empty selection
        // meaning all rows. It then sends one urging message for this detail, with its description
        // and end time, to the owners of the rows in status "1".
        EntryGrid collectEntryEntity = this.getControl("collectresultentry");
        int[] selectRowIndexs = collectEntryEntity.getSelectRows();

        // 未选分录时取全部分录
        if (CommonUtils.isNull(selectRowIndexs)){
            int rowCount = this.getModel().getEntryRowCount("collectresultentry");
            selectRowIndexs = new int[rowCount];
            for (int i = 0; i < rowCount; i++) {
                selectRowIndexs[i] = i;
            }
        }
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("collectresultentry");
        // A user who owns several pending rows is added once per row.
        List<Long> receiveUserIdList = new ArrayList<>(selectRowIndexs.length);
        for(int rowIndex : selectRowIndexs){
            DynamicObject entryDynObj = entryColl.get(rowIndex);
            if ("1".equals(entryDynObj.getString("reportstatus"))){
                receiveUserIdList.add(DynamicObjectUtils.getPkValue(entryDynObj, "reportorid"));
            }
        }
        // Nothing is sent when no selected row is pending.
        if (!receiveUserIdList.isEmpty()){
            String dataDescription = this.getModel().getDataEntity().getString("datadescription");
            Date endDatetime = this.getModel().getDataEntity().getDate("enddatetime");
            boolean success = ProjectAllBaseUtil.sendTaskUrgingMessage(
                    this.getModel().getDataEntity().getLong("id"), receiveUserIdList, dataDescription, endDatetime);
            // Only success is reported; a false result shows nothing.
            if (success){
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("任务催办发送消息成功。","ProjectDetailBase_10", "imsc-dmw-platform", new Object[0]));
            }
        }
    }

    private void checkCanUpload(BeforeDoOperationEventArgs e){
        // Delegates to UploadUtil.checkCanUpload with this detail id and 0, and cancels the
        // operation when the check returns false.
        long projectDetailId = (long)this.getModel().getDataEntity().getPkValue();
        boolean canUpload = UploadUtil.checkCanUpload(this.getView(), projectDetailId, 0);
        if(!canUpload){
            e.setCancel(true);
        }
    }

    private void checkCanImport(BeforeDoOperationEventArgs e){
        // Import needs exactly one selected import row. No selection or several selected rows
        // cancel with a tip, and a single row is then checked by ImportUtil.checkCanImport against
        // this detail id and the entry id.
        EntryGrid entryEntity = this.getControl("importresultentry");
        int[] selectRows = entryEntity.getSelectRows();
        if(selectRows != null && selectRows.length != 0){
            if(selectRows.length > 1){
                this.getView().showTipNotification(ResManager.loadKDString("暂只支持选中一条", "ProjectDetailBase_6", "imsc-dmw-platform", new Object[0]));
                e.setCancel(true);
                return;
            }
            long projectDetailId = (long)this.getModel().getDataEntity().getPkValue();
            long entryId = this.getModel().getEntryRowEntity("importresultentry", selectRows[0]).getLong("id");
            boolean canImport = ImportUtil.checkCanImport(this.getView(), projectDetailId, entryId);
            if(!canImport){
                e.setCancel(true);
            }
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要导入的提报数据行", "ProjectDetailBase_5", "imsc-dmw-platform", new Object[0]));
            e.setCancel(true);
        }
    }

    /**
     * 根据导入方案执行导入
     */
    private void dataImportByScheme(){
        Object impScheme = this.getModel().getValue("impscheme");
        // Nothing happens when the scheme id is not positive.
        long impSchemeId = DynamicObjectUtils.getPkValue((DynamicObject) impScheme);
        if(impSchemeId > 0){
            // 创建导入任务
            DynamicObject impTaskDynObj = BusinessDataServiceHelper.newDynamicObject("dmw_imptask");
            // createImportTaskByScheme fills impTaskDynObj in place, including its generated id,
            // so taskId can be read from it afterwards even if the save fails; the error message
            // below then uses it.
            OperationResult result = createImportTaskByScheme(impSchemeId, impTaskDynObj);
            long taskId = impTaskDynObj.getLong("id");
            if(result.isSuccess()){
                // After a successful save, the selected import row is marked as importing before
                // the job is submitted.
                DynamicObject selectedData = getSelectImportResultEntry();
                long detailResultId = selectedData.getLong("id");
                // 把状态置为导入中
                ProjectAllBaseUtil.setDataStatusToImporting(detailResultId, this.getModel().getDataEntity().getLong("id"));
                // 构建参数
                DynamicObjectCollection taskEntryEntity = impTaskDynObj.getDynamicObjectCollection("entryentity");
                // Job parameters are built from the task id and its entries, and the import row id
                // is added under detailresult_id. The job is committed with
                // MultiImportServiceTaskImpl and a dataimport close callback that refreshes the
                // page.
                Map<String, Object> jobParam = MultiImpTaskHelper.buildExecParams(taskId, taskEntryEntity);
	            jobParam.put("detailresult_id", detailResultId);
                //执行序时任务
                ImportServiceManagerHelper.buildAndCommitJobFormInfo(this.getView(), taskId, this.getView().getFormShowParameter().getAppId(),
                        "dmw_imptask", MultiImportServiceTaskImpl.class.getName(), null, jobParam,
                        new CloseCallBack(this, "dataimport"));
            }else {
                // On failure, only the message built from the result and task id is shown, and the
                // row status is left unchanged.
                String errorMsg = CommonUtils.buildOperationResultMessage(result, taskId);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("自动创建导入任务失败：%s", "ProjectDetailBase_18","imsc-dmw-platform", new Object[0]), errorMsg));
            }
        }
    }

    /**
     * 根据导入方案创建导入任务
     */
    private OperationResult createImportTaskByScheme(long impSchemeId, DynamicObject impTaskDynObj){
        // Copies the scheme's name, target metadata, entries, model info and template attachment
        // onto the new dmw_imptask. It also attaches the first source file of the selected import
        // row and saves the task; every field lands on the caller's object.
        DynamicObject schemeDynObj = BusinessDataServiceHelper.loadSingle(impSchemeId, "dmw_impscheme");
        // 填写默认名称
        String taskName = schemeDynObj.getString("name");
        // The scheme name is cut to 41 characters before the suffix is joined with a hyphen; for
        // example, a 50-character name keeps its first 41.
        if(StringUtils.isNotEmpty(taskName) && taskName.length() > 41){
            taskName = taskName.substring(0, 41);
        }
        impTaskDynObj.set("name", String.join("-", taskName,
                ResManager.loadKDString("数据收集导入创建","ProjectDetailBase_19","imsc-dmw-platform", new Object[0])));
        // 任务状态默认为保存
        impTaskDynObj.set("impstatus", MultiImpTaskStatusEnum.SAVE.getStatus());
        // 选择方案
        impTaskDynObj.set("scheme", schemeDynObj);
        // 方案最后更新时间
        impTaskDynObj.set("schememodifytime", schemeDynObj.getDate("modifytime"));

        // 目标单据下拉框
        DynamicObjectCollection targetMetaColl = impTaskDynObj.getDynamicObjectCollection("tarmeta");
        // The target list is cleared before copying so that only the scheme's entries remain, and
        // only fbasedataid_id is copied from each.
        targetMetaColl.clear();
        DynamicObjectCollection schemeTargetMetaColl = schemeDynObj.getDynamicObjectCollection("tarmeta");
        for(DynamicObject dy : schemeTargetMetaColl){
            DynamicObject dynObj = targetMetaColl.addNew();
            dynObj.set("fbasedataid_id", dy.get("fbasedataid_id"));
        }

        // 创建人和创建时间
        long creatorId = UserServiceHelper.getCurrentUserId();
        long nowTime = KDDateUtils.now().getTime();
        impTaskDynObj.set("creator", creatorId);
        impTaskDynObj.set("createtime", nowTime);
        // 设置id
        long taskId = DB.genLongId(impTaskDynObj.getDataEntityType().getAlias());
        impTaskDynObj.set("id", taskId);

        // 新增任务分录表
        DynamicObjectCollection taskEntryEntity = impTaskDynObj.getDynamicObjectCollection("entryentity");
        // 初始化任务分录，从方案明细带入
        MultiImpSchemeHelper.createEntryByScheme(schemeDynObj, taskEntryEntity);

        // 模型信息
        impTaskDynObj.set("modelinfo_tag", schemeDynObj.get("modelinfo_tag"));

        // 将方案中的附件数据复制到导入任务表上的模版VIEW面板
        MultiImpAttachmentHelper.MultiImpAttachmentInfo srcAttachment = MultiImpAttachmentHelper.getSrcEntityAttachment("dmw_impscheme", impSchemeId, "attachmentpanelap");
        // When the scheme has no attachment in attachmentpanelap, the template copy is skipped.
        if(srcAttachment != null){
            MultiImpAttachmentHelper.uploadByAttachUrl(srcAttachment.getName(), srcAttachment.getUrl(),
                    taskId, "dmw_imptask", "tplpanelap");
        }

        // 将提报结果中的源文件复导入任务的源文件
        DynamicObject selectedData = getSelectImportResultEntry();
        MulBasedataDynamicObjectCollection fileCollection = (MulBasedataDynamicObjectCollection)selectedData.get("file");
        // Only the first source file is copied, and none when the row has no files.
        if(!fileCollection.isEmpty()) {
            DynamicObject file = fileCollection.get(0);
            DynamicObject baseData = file.getDynamicObject("fbasedataid");
            MultiImpAttachmentHelper.uploadByAttachUrl(baseData.getString("name"), baseData.getString("url"),
                    taskId, "dmw_imptask", "attachmentpanelap");
        }

        // 保存
        return SaveServiceHelper.saveOperate("dmw_imptask", new DynamicObject[]{impTaskDynObj},
                CommonUtils.getOperateOption(false));
    }

    /**
     * Returns the import row at the first selected index; its callers run after checkCanImport has
     * confirmed a single selection.
     */
    private DynamicObject getSelectImportResultEntry(){
        EntryGrid entryEntity = this.getControl("importresultentry");
        int[] importSelectRows = entryEntity.getSelectRows();
        DynamicObjectCollection importResultEntryData = (DynamicObjectCollection)this.getModel().getValue("importresultentry");
        return importResultEntryData.get(importSelectRows[0]);
    }
}
