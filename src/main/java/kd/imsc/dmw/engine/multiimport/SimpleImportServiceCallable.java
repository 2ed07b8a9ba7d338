/*
 * Runs the import of one business object's sheet data from a file and records progress and outcome
 * on that object's entry in a multi-import task. call checks the file and the task entry, then
 * marks the entry as executing and checks the form permission. Next it either converts the custom
 * file into the standard template layout or downloads the uploaded template. Either way it writes
 * the resulting directory and file name into configInfo, which the standard import handler then
 * reads. Each later exit reports to the task entry through feedbackTaskEntryResult and returns an
 * ImportSimpleResult stamped by buildImportSimpleResult.
 */
package kd.imsc.dmw.engine.multiimport;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.helper.ExcelConvertHelper;
import kd.imsc.dmw.engine.multiimport.helper.MultiImpTaskHelper;
import kd.imsc.dmw.engine.multiimport.install.StdImportHandlerImpl;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ImportTemplateReadInfoModel;
import kd.imsc.dmw.engine.multiimport.model.SheetDataInfoModel;
import kd.imsc.dmw.engine.multiimport.model.SubDataConfigureInfo;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallInfo;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallResult;
import kd.imsc.dmw.engine.multiimport.result.ImportSimpleResult;
import kd.imsc.dmw.engine.multiimport.result.MultiImpTaskDetailExecResult;
import kd.imsc.dmw.engine.multiimport.result.MultiImpTaskExecResult;
import kd.imsc.dmw.enums.ImpFailCodeEnum;
import kd.imsc.dmw.enums.MultiImpTaskEntryStatusEnum;
import kd.imsc.dmw.helper.MultiImpAttachmentHelper;
import kd.imsc.dmw.helper.PermissionHelper;
import kd.imsc.dmw.utils.StringUtil;

import org.apache.commons.io.FileUtils;

/**
 * Each instance handles one business object, and call writes the file directory, file name and
 * total back into the configInfo it was given.
 */
public class SimpleImportServiceCallable implements Callable<ImportSimpleResult> {

	private static final Log logger = LogFactory.getLog(SimpleImportServiceCallable.class);

	/**
	 * 导入文件
	 */
	private File file;

	/**
	 * 任务ID
	 */
	private long taskId;

	/**
	 * 业务对象配置
	 */
	private SubDataConfigureInfo configInfo;

	/**
	 * 模板读取结构
	 */
	private ImportTemplateReadInfoModel templateReadInfoModel;

	/**
	 * 业务对象sheet数据信息
	 */
	private SheetDataInfoModel sheetDataInfo;

	/**
	 * 导入服务，可返回一个业务对象的执行结果
	 */
	public SimpleImportServiceCallable(File file, long taskId, SubDataConfigureInfo configInfo, ImportTemplateReadInfoModel templateReadInfoModel,
			SheetDataInfoModel sheetDataInfo) {
		this.file = file;
		this.taskId = taskId;
		this.configInfo = configInfo;
		this.templateReadInfoModel = templateReadInfoModel;
		this.sheetDataInfo = sheetDataInfo;
	}

	@Override
	public ImportSimpleResult call() throws Exception {
		long start = System.currentTimeMillis();
		if (file == null || !file.exists()) {
			// A missing file fails with PARAMS before the task entry is looked up, so no entry
			// status is written for it.
			return buildImportSimpleResult(new ImportSimpleResult(null, 0, 0, true, 1L, ImpFailCodeEnum.PARAMS), start);
		}
		// 1.0 获取导入子任务信息
		SubDataInstallInfo installInfo = configInfo.getInstallInfo();
		// 查询本次执行记录
		DynamicObject taskEntry = MultiImpTaskHelper.getEntryByNumber(this.taskId, installInfo.getFormId());
		// No entry matches this task and form id, so the call returns PARAMS without writing any
		// feedback.
		if (null == taskEntry) {
			return buildImportSimpleResult(new ImportSimpleResult(null, 0, 0, true, 1L, ImpFailCodeEnum.PARAMS), start);
		}
		// 更新任务分录导入状态--进行中
		feedbackTaskEntryResult(this.taskId, configInfo.getInstallInfo().getFormId(), 0, -1, null, "");

		// 2.0 初始导入业务对象权限校验
		boolean hasPermission = PermissionHelper.hasPermission(installInfo.getFormId(), "47156aff000000ac");
		// The entry is written with fail -2: feedbackTaskEntryResult stores 0 as the failed count,
		// and getStatus(0, -2) yields FAIL.
		if (!hasPermission) {
			String failReason = ResManager.loadKDString("无新增权限，请联系管理员配置新增权限。", "SimpleImportServiceCallable_0", "imsc-dmw-platform",
					new Object[0]);
			feedbackTaskEntryResult(this.taskId, configInfo.getInstallInfo().getFormId(), 0, -2, null, failReason);
			return buildImportSimpleResult(new ImportSimpleResult(null, 0, 0, true, 1L, ImpFailCodeEnum.NO_PERMISSION, failReason), start);
		}

		// 3.0 模板转换
		// 3.1 判断模板是否存在
		String fileUrl = configInfo.getInstallInfo().getFileUrl();
		// An empty template URL means a fully custom import, so the uploaded file itself must be
		// converted into the standard layout.
		if (StringUtils.isEmpty(fileUrl)) {
			// 3.3 完全自定义导入，抽取简单模板文件
			try {
				long convertStart = System.currentTimeMillis();
				// A null sourcesheet value throws here and is handled by the catch below as a
				// conversion failure.
				List<String> sheetList = this.parseSheetList(taskEntry.getString("sourcesheet"));
				// ①将简单模板的字段信息转换为kingdee标准模板的字段结构
				Map<String, ExcelFieldInfoModel> stdFieldMap = ExcelConvertHelper.diyTemplateDataPrepare(templateReadInfoModel, sheetList);
				// ②自定义导入文件按照字段结构导出excel
				// tuple.item1 成功 file item2 成功 total
				Tuple<File, Integer> stdConvertResp = ExcelConvertHelper.doTemplateConvertAction(taskEntry, stdFieldMap, file, sheetDataInfo);
				logger.info("业务对象 {} 转换成功，条数为{} 文件路径为{} 转换时间 {}ms", installInfo.getFormId(), stdConvertResp.item2, stdConvertResp.item1,
						System.currentTimeMillis() - convertStart);
				// The standard import finds its input through this directory and name. The total
				// from item2 is also reused by the import catch block below as both total and
				// failed count.
				configInfo.setFileDirectory(stdConvertResp.item1.getParentFile().getAbsolutePath());
				configInfo.setFileName(stdConvertResp.item1.getName());
				configInfo.setTotal(stdConvertResp.item2);
			} catch (Exception e) {
				logger.error("转换标准模板失败", e);
				// The exception message becomes the entry's fail reason, and the -2 fail value
				// makes getStatus return FAIL.
				feedbackTaskEntryResult(this.taskId, configInfo.getInstallInfo().getFormId(), 0, -2, null, e.getMessage());
				return buildImportSimpleResult(new ImportSimpleResult(null, 0, 0, true, 1L, ImpFailCodeEnum.CONVERT, e.getMessage()), start);
			}
		} else {
			// 3.2 未完全自定义模板，下载已上传的模板
			try {
				// 模板依赖任务编号和表单唯一，避免并发场景模板文件混乱。
				File templateFile = MultiImpAttachmentHelper.downloadFile(fileUrl, this.taskId + "_" + configInfo.getInstallInfo().getFormId(),
						"xlsx");
				// The total is not set on this path, so a failing import reports whatever total
				// configInfo already holds.
				configInfo.setFileDirectory(templateFile.getParentFile().getAbsolutePath());
				configInfo.setFileName(templateFile.getName());
			} catch (Exception e) {
				feedbackTaskEntryResult(this.taskId, configInfo.getInstallInfo().getFormId(), 0, -2, null, e.getMessage());
				return buildImportSimpleResult(new ImportSimpleResult(null, 0, 0, true, 1L, ImpFailCodeEnum.DOWWLOADFAIL, e.getMessage()), start);
			}
		}
		logger.info("SimpleImportServiceCallable->call doTemplateConvertAction {} costtime {}ms", configInfo.getInstallInfo().getFormId(),
				(System.currentTimeMillis() - start));
		try {
			long startTime = System.currentTimeMillis();
			// 4.0 业务导入
			StdImportHandlerImpl stdImportHandler = new StdImportHandlerImpl();
			// executeImport reads the file directory and name stored in configInfo above.
			SubDataInstallResult installResult = stdImportHandler.executeImport(configInfo, true);
			Object logId = installResult.getLogId();

			logger.info(" Import End {} logId {} total {} fail {} Lang {} costtime {}ms", installResult.getReport(), logId,
					installResult.getTotal(), installResult.getFailed(), Lang.get(), (System.currentTimeMillis() - startTime));
			logger.info("SimpleImportServiceCallable->call StdImportHandlerImpl.executeImport {} costtime {}ms",
					configInfo.getInstallInfo().getFormId(), (System.currentTimeMillis() - startTime));
			// 5.0 结果反馈
			ImpFailCodeEnum impFailCodeEnum = ImpFailCodeEnum.SUCCESS;
			String failReason = "";
			// 没解析出数据或存在失败数据
			if (installResult.getTotal() <= 0 || installResult.getFailed() > 0) {
				impFailCodeEnum = ImpFailCodeEnum.IMPFAIL;
				if (installResult.getTotal() == 0) {
					failReason = StringUtil.isNotEmpty(installResult.getReport()) ? installResult.getReport()
							: ResManager.loadKDString("导入文件格式异常或无任何导入数据。", "SimpleImportServiceCallable_1", "imsc-dmw-platform", new Object[0]);
				} else if (installResult.getTotal() == -1) {// 超过30分钟
					failReason = ResManager.loadKDString("导入结果等待超过30分钟，请进入标准导入结果查询页面查询最终结果。", "SimpleImportServiceCallable_2",
							"imsc-dmw-platform", new Object[0]);
				} else {
					failReason = ResManager.loadKDString("导入失败，请查看导入日志。", "SimpleImportServiceCallable_3", "imsc-dmw-platform", new Object[0]);
				}
			}
			// The raw counts go to feedbackTaskEntryResult. Total 100 with 0 failed maps to
			// SUCCESS, and total 100 with 3 failed maps to FAIL.
			feedbackTaskEntryResult(this.taskId, configInfo.getInstallInfo().getFormId(), installResult.getTotal(),
					installResult.getFailed(), logId, failReason);
			logger.info("SimpleImportServiceCallable->call {} costtime {}ms", configInfo.getInstallInfo().getFormId(),
					(System.currentTimeMillis() - start));
			return buildImportSimpleResult(new ImportSimpleResult(logId, installResult.getTotal(), installResult.getFailed(), true,
					System.currentTimeMillis() - start, impFailCodeEnum, failReason), start);
		} catch (Exception e) {
			logger.warn(e.getMessage());
			// Every row counts as failed, so total 50 is reported as 50 failed and getStatus gives
			// FAIL.
			feedbackTaskEntryResult(this.taskId, configInfo.getInstallInfo().getFormId(), configInfo.getTotal(), configInfo.getTotal(), null,
					e.getMessage());
			return buildImportSimpleResult(new ImportSimpleResult(null, configInfo.getTotal(), configInfo.getTotal(), true, 1L,
					ImpFailCodeEnum.IMPFAIL, e.getMessage()), start);
		} finally {
			// This runs whether the import step succeeds or throws. The earlier returns happen
			// before this try, so they are not covered by it.
			FileUtils.deleteDirectory(new File(configInfo.getFileDirectory()));
		}
	}

	/**
	 * The start passed in is the start of call, so the stamped end minus start covers every step.
	 * This is separate from the duration value given to the constructor.
	 */
	private ImportSimpleResult buildImportSimpleResult(ImportSimpleResult simpleResult, long start) {
		simpleResult.setStartTime(start);
		simpleResult.setEndTime(System.currentTimeMillis());
		simpleResult.setFormId(configInfo.getInstallInfo().getFormId());
		simpleResult.setFormName(configInfo.getInstallInfo().getName());
		return simpleResult;
	}

	/**
	 * Only one leading comma is stripped, so ",A,B" becomes [A, B]. An inner empty part stays, so
	 * "A,,B" becomes [A, , B]. The list returned by Arrays.asList has a fixed size.
	 */
	private List<String> parseSheetList(String source) {
		if (source.startsWith(",")) {
			source = source.replaceFirst(",", "");
		}
		return Arrays.asList(source.split(","));
	}

	/**
	 * Wraps one detail result for formID in a task result and stores it. A negative fail is stored
	 * as a failed count of 0, while the raw value still goes to getStatus, where -1 means
	 * executing and -2 means failed.
	 */
	private void feedbackTaskEntryResult(long taskId, String formID, int total, int fail, Object logId, String failReason) {
		MultiImpTaskExecResult taskExecResult = new MultiImpTaskExecResult();
		taskExecResult.setTaskId(taskId);
		MultiImpTaskDetailExecResult execResult = new MultiImpTaskDetailExecResult(formID, total, fail < 0 ? 0 : fail, getStatus(total, fail), logId);
		execResult.setFailReason(failReason);
		taskExecResult.setDetailResults(Collections.singletonList(execResult));
		logger.info("反馈导入结果 {}", JSON.toJSONString(taskExecResult));
		MultiImpTaskHelper.updateEntryExecuteResult(taskExecResult);
	}

	/**
	 * The success test runs first, so a positive total with no failures wins. Total 0 with fail 0
	 * falls through to FAIL. A fail of -1 gives EXECUTING whatever the total is.
	 */
	private MultiImpTaskEntryStatusEnum getStatus(int total, int failSize) {
		if (failSize == 0 && total > 0) {
			return MultiImpTaskEntryStatusEnum.SUCCESS;
		}
		if (failSize == -1) {
			return MultiImpTaskEntryStatusEnum.EXECUTING;
		}
		return MultiImpTaskEntryStatusEnum.FAIL;
	}

}
