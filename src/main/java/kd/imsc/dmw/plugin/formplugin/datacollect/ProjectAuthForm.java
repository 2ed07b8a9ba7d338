/*
 * Drives the task-assignment edit form, whose entryentity rows pair a reporting organization with
 * a single reporting owner. Saving first strips blank rows, clears the changed flag and forwards
 * the projectdetailid custom parameter to the save operation; a successful save notifies the
 * parent view and closes this one. A successful taskpermission operation asks for confirmation,
 * and on Yes each row's owner and organization are gathered and sent to
 * PermissionServiceHelper.roleAssignUserOrg. Closing with unsaved changes is intercepted and
 * routed through a confirm box whose Yes answer returns to confirmCallBack under the close id.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.StringUtils;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

public class ProjectAuthForm extends ImbdDymicTplEditPlugin implements BeforeF7SelectListener {

    /**
     * 注册监听器
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the picker listener for reportorid, so beforeF7Select is called
        // when that field's picker opens.
        this.addF7Listener(this, "reportorid");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("reportorid".equals(key)) {
            // 提报负责人仅允许单选
            ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
            // The cast assumes the picker opens as a list; with multi-select off, each row can
            // hold only one owner.
            listShowParameter.setMultiSelect(false);
        }
    }

    /**
     * 绑定之后
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only a form opened from dmw_projectdetail gets the new title; any other opener keeps the
        // default one.
        boolean isFromDetail = "dmw_projectdetail".equals(getView().getFormShowParameter().getParentFormId());
        // 若从项目详情页打开，修改标题名称
        if (isFromDetail) {
            getView().setFormTitle(new LocaleString(
                // 新增任务分配
                ResManager.loadKDString("新增任务分配", "ProjectAuthForm_7", "imsc-dmw-platform")));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // For save the order matters. Blank rows are removed first. The changed flag is then reset
        // so that the close after a successful save raises no unsaved-changes prompt in
        // beforeClosed. Finally, the projectdetailid list supplied by ProjectAuthFormUtil is
        // serialized to JSON as an option variable for the save service.
        AbstractOperate operate = (AbstractOperate) e.getSource();
        // 获取操作标识
        String key = operate.getOperateKey();
        // 保存按钮
        if ("save".equals(key)) {
            // 获取填写页面表格中所有的行数据
            DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
            // A row is blank when both its organization and owner primary keys are 0, and its
            // index is seq minus 1. With seq 1 to 3 and row 2 blank, index 1 is deleted. Blank
            // rows are kept when every row is blank, and nothing is deleted when none is.
            List<Integer> rowIndexList = new ArrayList<>(entryColl.size());
            // 遍历当前所有行
            for (DynamicObject entryDynObj : entryColl) {
                // 提报组织id等于0，且提报负责人id也等于0,认为是空行
                if ((DynamicObjectUtils.getPkValue(entryDynObj, "reportorgid") == 0L) 
                        && (DynamicObjectUtils.getPkValue(entryDynObj, "reportorid") == 0L)) {
                    // 将当前空行的索引加入到行索引集合中（注意seq要减1转换为行索引）
                    rowIndexList.add(entryDynObj.getInt("seq") - 1);
                }
            }
            // 如果存在空行且至少有一行有数据
            if (!rowIndexList.isEmpty() && (rowIndexList.size() != entryColl.size())) {
                // 删掉所有空行
                this.getModel().deleteEntryRows("entryentity", rowIndexList.stream().mapToInt(Integer::valueOf).toArray());
            }
            // 将模型标识更改为无变化
            this.getModel().setDataChanged(false);
            // 将当前任务分配单所对应的项目详情信息Id传给操作
            Object obj = CommonUtils.getCustomParamValue(this.getView(), "projectdetailid");
            // 设置VariableValue以便传入到操作服务中
            operate.getOption().setVariableValue("projectdetailid", SerializationUtils.toJsonString(obj));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // A null result counts as failure. After a successful save, the notice goes to the parent
        // view because this view is closed straight after.
        boolean isSuccess = (e.getOperationResult() != null) && e.getOperationResult().isSuccess();
        // 任务分配单保存成功后执行操作
        if (isSuccess && "save".equals(key)) {
            // 弹出右上角提示信息
            getView().getParentView().showSuccessNotification(
                // 任务分配成功。
                ResManager.loadKDString("任务分配成功。", "ProjectAuthForm_0", "imsc-dmw-platform"));
            // 关闭当前页面
            getView().close();
        } else if (isSuccess && "taskpermission".equals(key)) {
            // The confirm carries the callback id taskpermission, so the grant itself only runs in
            // confirmCallBack once the user answers.
            String tips = ResManager.loadKDString("将给通过预置角色给分录中所有“提报负责人”授予对应提报组织“数据提报”菜单权限，是否确认操作。",
                "ProjectAuthForm_1", "imsc-dmw-platform");
            // 操作提示框
            this.getView().showConfirm(tips, MessageBoxOptions.OKCancel,
                // 添加确认回调
                new ConfirmCallBackListener("taskpermission", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // 获取回调Id
        String callBackId = event.getCallBackId();
        // 快速授权---------------------------------------------------------------------
        if (StringUtils.equals("taskpermission", callBackId) && event.getResult() == MessageBoxResult.Yes) {
            // 获取分录数据
            DynamicObjectCollection entryData = this.getModel().getEntryEntity("entryentity");
            // assignInfo maps each owner to the organizations of their rows in row order: an owner
            // on rows for orgs A and B gets [A, B], and a repeated owner-org pair is added twice.
            // orgInfo keys each organization with FALSE, so duplicate organizations collapse into
            // one entry.
            Map<Long, List<Long>> assignInfo = new HashMap<>(8);
            Map<Long, Boolean> orgInfo = new HashMap<>(8);
            // 遍历分录数据
            for (DynamicObject rowData : entryData) {
                // 获取行数据的提报组织，得到一个id，返回一个类型强转后的值。
                Long orgId = (Long) rowData.getDynamicObject("reportorgid").getPkValue();
                // 获取行数据的提报负责人，得到一个id，返回一个类型强转后的值。
                Long userId = (Long) rowData.getDynamicObject("reportorid").getPkValue();
                // 封装数据到集合中，同一负责人可对应多个提报组织
                assignInfo.computeIfAbsent(userId, k -> new ArrayList<>()).add(orgId);
                orgInfo.put(orgId, Boolean.FALSE);
            }
            // 按预置角色给用户分配组织
            boolean assignResult = PermissionServiceHelper.roleAssignUserOrg("3RU2WV2ALFCE", assignInfo, orgInfo, true);
            // 提示结果
            String tips = assignResult ? ResManager.loadKDString("快速授权成功。", "ProjectAuthForm_2", "imsc-dmw-platform")
                    : ResManager.loadKDString("快速授权失败。", "ProjectAuthForm_3", "imsc-dmw-platform");
            // The boolean returned by the permission service chooses both the message text and
            // whether it is shown as a success or as a tip.
            if (assignResult) {
                getView().showSuccessNotification(tips);
            } else {
                getView().showTipNotification(tips);
            }
        }
        // 退出当前页面-------------------------------------------------------------------------
        else if (StringUtils.equals("close", callBackId) && event.getResult() == MessageBoxResult.Yes) {
            // Clearing the flag first makes the check in beforeClosed fail, so close() ends the
            // view instead of asking again.
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 获取数据模型
        IDataModel model = this.getModel();
        // 需要校验数据变化且数据已变化时，提示确认是否关闭
        if (e.isCheckDataChange() && this.getModel().getDataChanged()) {
            // 关闭确认回调
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
            // Button labels are keyed by MessageBoxResult values: Cancel reads as return to
            // editing and Yes as exit directly. Yes is the answer the close branch of
            // confirmCallBack acts on.
            Map<Integer, String> btnNameMaps = new HashMap<>();
            // 取消
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "ProjectAuthForm_4", "imsc-dmw-platform"));
            // 是
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "ProjectAuthForm_5", "imsc-dmw-platform"));
            // Closing is cancelled before the confirm is shown; the view only closes later,
            // through the close branch of confirmCallBack on a Yes answer.
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            // 检测到您有更改内容，是否直接关闭？
            String msg = ResManager.loadKDString("检测到您有更改内容，是否直接关闭？", "ProjectAuthForm_6", "imsc-dmw-platform");
            // 设置拦截关闭操作
            e.setCancel(true);
            // 给出提示以确认退出
            this.getView().showConfirm(msg, model.getChangeDesc(), options, ConfirmTypes.Save,
                confirmCallBacks, btnNameMaps);
        }
    }
}
