/*
 * Opens the data upload dialog and decides whether an upload may proceed for a collection task.
 * showDataUploadPanel passes task, template and organisation ids to the dmw_fileupload form,
 * including the BillFormId that ExcelDataChecker compares against row 0 of the uploaded file.
 * checkCanUpload loads the project detail and runs its checks in order, showing a notification and
 * returning false at the first that fails.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect.upload;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.utils.StringUtils;

/**
 * 数据提报上传
 */
public class UploadUtil {

	private UploadUtil() {
		// Throwing here stops instantiation even through reflection.
		throw new IllegalStateException("Utility class");
	}

	public static void showDataUploadPanel(IFormView view, String entityNumber, long collectId, long reportOrgId, List<Long> allReportOrgIdList, long dataTemplateId, String callBackClass) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("dmw_fileupload");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("collectId", collectId);
		formShowParameter.setCustomParam("BillFormId", entityNumber);
		formShowParameter.setCustomParam("datatemplateid", dataTemplateId);
		formShowParameter.setCustomParam("reportorgid", reportOrgId);
		formShowParameter.setCustomParam("filterOrgIdList", allReportOrgIdList);
		// With no callback class the modal closes without a callback; otherwise the close is
		// routed to that class under action id dataupload.
		if (StringUtils.isNotEmpty(callBackClass)) {
			formShowParameter.setCloseCallBack(new CloseCallBack(callBackClass, "dataupload"));
		}

		view.showForm(formShowParameter);
	}

	public static boolean checkCanUpload(IFormView view, long projectDetailId, long reportOrgId) {
		DynamicObject projectDetail = BusinessDataServiceHelper.loadSingle(projectDetailId, "dmw_projectdetail");
		if (projectDetail == null) {
			String tips = ResManager.loadKDString("找不到对应的收集数据处理的数据，请重新打开页面", "UploadUtil_0", "imsc-dmw-platform");
			view.showErrorNotification(tips);
			return false;
		}
		DynamicObject collectProjectObj = projectDetail.getDynamicObject("projectid");
		String projectStatus = collectProjectObj.getString("projectstatus");
		// Only project status B is accepted, which the message calls in progress.
		if (!"B".equals(projectStatus)) {
			view.showTipNotification(ResManager.loadKDString("项目状态为进行中才允许数据上传", "UploadUtil_1", "imsc-dmw-platform"));
			return false;
		}
		Date now = new Date();
		Date endDateTime = projectDetail.getDate("enddatetime");
		// A missing end time means no deadline; the deadline in the notice uses a localised date
		// pattern.
		if (endDateTime != null && now.after(endDateTime)) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(ResManager.loadKDString("yyyy年MM月dd日HH:mm:ss", "UploadUtil_5", "imsc-dmw-platform"));
			String tips = String.format(ResManager.loadKDString("收集任务截止时间为%s，现已无法提报，请联系收集负责人处理。", "UploadUtil_2", "imsc-dmw-platform"), dateFormat.format(endDateTime));
			view.showTipNotification(tips);
			return false;
		}
		DynamicObjectCollection collectResultColl = projectDetail.getDynamicObjectCollection("collectresultentry");
		if (collectResultColl.isEmpty()) {
			view.showTipNotification(ResManager.loadKDString("请先进行任务分配", "UploadUtil_6", "imsc-dmw-platform"));
			return false;
		}
		// At least one result entry must have report status 1; when none does, the notice says
		// everything is already reported.
		boolean existBeginReport = collectResultColl.stream().anyMatch(p -> "1".equals(p.getString("reportstatus")));
		if (!existBeginReport) {
			view.showTipNotification(ResManager.loadKDString("所有数据均已提报无法再上传文件，请刷新页面重试", "UploadUtil_3", "imsc-dmw-platform"));
			return false;
		}
		// A reportOrgId of 0 skips the per-organisation check, so the project-level checks alone
		// decide.
		if (reportOrgId == 0) {
			return true;
		}
		DynamicObject collectResult = collectResultColl.stream().filter(p -> p.getLong("reportorgid_id") == reportOrgId).findFirst().orElseGet(DynamicObject::new);
		String reportStatus = collectResult.getString("reportstatus");
		DynamicObject org = collectResult.getDynamicObject("reportorgid");
		// Status 2 on the given organisation's entry means it was marked complete, which blocks
		// further upload.
		if ("2".equals(reportStatus)) {
			String tips = ResManager.loadKDString("提报组织“%1$s”已标记提报完成，无法再上传文件，请先取消标记完成后再操作。", "UploadUtil_4", "imsc-dmw-platform");
			view.showTipNotification(String.format(tips, org.getLocaleString("name").getLocaleValue()));
			return false;
		}
		return true;
	}
}
