/*
 * Opens the dmw_project_auth form as a modal in edit state for a set of project detail entries.
 * showProjectAuthByProjectId turns project ids into detail entry ids with a query on
 * dmw_project_all. showProjectAuthByDetailId then passes those ids as the projectdetailid custom
 * parameter, which ProjectAuthForm forwards to its save operation.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.common.pagemodel.DmwProjectAll;

/**
 * 简要描述:数据提报填报任务分配工具类
 */
public class ProjectAuthFormUtil {

    /**
     * The constructor is private because the class offers only static helpers.
     */
    private ProjectAuthFormUtil() {}

    /**
     * 按项目id显示数据提报任务分配单
     *
     * @param formView
     * @param plugin
     * @param pkIdList
     */
    public static void showProjectAuthByProjectId(IFormView formView, IFormPlugin plugin, List<Object> pkIdList) {
        // Each row returned for the filtered projects contributes its
        // DmwProjectAll.E_entryentity_id value. This puts the detail entry ids of all chosen
        // projects into one list, which is handed to showProjectAuthByDetailId.
        FormShowParameter parameter = new FormShowParameter();
        // 标识符’dmw_project_auth‘
        parameter.setFormId("dmw_project_auth");
        // 操作状态：编辑
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 按项目id过滤
        QFilter filter = new QFilter("id", "in", pkIdList);
        // 查询项目id对应的项目详情分录id
        DynamicObjectCollection dynColl = QueryServiceHelper.query("dmw_project_all", DmwProjectAll.E_entryentity_id,
                filter.toArray());
        // 获取所有项目详情id
        List<Long> detailIdList = dynColl.stream().map(o -> o.getLong(DmwProjectAll.E_entryentity_id))
                .collect(Collectors.toList());
        // 按项目详情id显示任务分配单
        showProjectAuthByDetailId(formView, plugin, detailIdList);
    }

    /**
     * 按项目详情id显示数据提报任务分配单
     *
     * @param formView
     * @param plugin
     * @param detailIdList
     */
    public static void showProjectAuthByDetailId(IFormView formView, IFormPlugin plugin, List<Long> detailIdList) {
        FormShowParameter parameter = new FormShowParameter();
        // 标识符’dmw_project_auth‘
        parameter.setFormId("dmw_project_auth");
        // 操作状态：编辑
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 自定义任务分配单显示数据
        parameter.setCustomParam("projectdetailid", detailIdList);
        // 设置关闭回调
        parameter.setCloseCallBack(new CloseCallBack(plugin, "taskassign"));
        // The close callback names the caller plugin with the key taskassign, so that plugin is
        // notified when the modal form closes.
        formView.showForm(parameter);
    }
}
