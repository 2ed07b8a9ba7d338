/*
 * Guards the opening of a task execution report bill and links its detail rows to import logs.
 * Before the form opens, three checks run in order. The user must hold a query permission on
 * dmw_task_excute_report, the form must be opened with a BillShowParameter whose primary key loads
 * an existing record, and the current user must be that record's creator. Each failed check
 * cancels the open with a localized message. Clicking the implog hyperlink in a task_details row
 * opens that row's import log in a new main tab.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.log;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TaskExcuteReportBillPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("implog");
        EntryGrid entryGrid = this.getControl("task_details");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Permission is checked first. On failure the event is already cancelled with its own
        // message, so the remaining checks are skipped.
        if (!terminateIfNoPermission(e)) {
            return;
        }
        Object source = e.getSource();
        // Only a bill show parameter carries the primary key read below, so any other source
        // cancels the open.
        if (source instanceof BillShowParameter == false) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("非法的访问参数。", "TaskExcuteReportFormPlugin_0", "imsc-dmw-platform"));
            return;
        }

        Object pkId = ((BillShowParameter) e.getSource()).getPkId();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "dmw_task_excute_report");
        // A key that no longer loads a record cancels the open with a deleted-data message.
        if (dynamicObject == null) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("数据已删除。", "TaskExcuteReportFormPlugin_1", "imsc-dmw-platform"));
            return;
        }

        // Even with the permission, only the user who created the record may open it.
        long creatorId = dynamicObject.getLong("creator.id");
        if (creatorId != RequestContext.get().getCurrUserId()) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("你无该数据的访问权限。", "TaskExcuteReportFormPlugin_2", "imsc-dmw-platform"));
        }
    }

    private boolean terminateIfNoPermission(PreOpenFormEventArgs e) {
        long currUserId = RequestContext.get().getCurrUserId();
        // Checks a fixed permission item on the dmw app and this entity for the current user.
        boolean hasPermResult = PermissionServiceHelper.checkPermission(currUserId,
                "dmw", "dmw_task_excute_report", "47150e89000000ac");
        if (!hasPermResult) {
            e.setCancel(true);
            // The entity's runtime form metadata supplies its localized name, which fills the
            // first placeholder of the message, while the second names the query permission.
            FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("dmw_task_excute_report", MetaCategory.Form), MetaCategory.Form);
            e.setCancelMessage(String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "TaskExcuteReportFormPlugin_3", "imsc-dmw-platform"),
                    formMetadata.getName().getLocaleValue(), ResManager.loadKDString("查询", "TaskExcuteReportFormPlugin_4", "imsc-dmw-platform")));
            return false;
        }
        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("implog".equals(fieldName)) {
            // The clicked row's implog reference gives the id that becomes the primary key of the
            // log bill to show.
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            DynamicObject implog = (DynamicObject) this.getModel().getValue("implog", rowIndex);
            long id = implog.getLong("id");
            getView().showForm(showForm("bos_importlog", id, null, ShowType.MainNewTabPage));
        }
    }

    /**
     * Builds the show parameter with the title hidden and edit status. A null callback leaves no
     * close callback set.
     */
    private BillShowParameter showForm(String formId, Long pkid, CloseCallBack closeCallBack, ShowType showType) {
        BillShowParameter fsp = new BillShowParameter();
        fsp.getOpenStyle().setShowType(showType);
        fsp.setPkId(pkid);
        fsp.setCustomParam("ParentEntityId", "bos_importlog");
        fsp.setFormId(formId);
        fsp.setShowTitle(false);
        fsp.setStatus(OperationStatus.EDIT);
        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        return fsp;
    }
}
