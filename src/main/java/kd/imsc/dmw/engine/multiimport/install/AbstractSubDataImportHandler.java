/*
 * Validates a sub-package's configuration before installing it, then hands installation to the
 * concrete handler. checkSubDataPackageFile runs every check and concatenates all messages instead
 * of stopping at the first, so one result lists each problem found. executeImport calls it first
 * and reaches the subclass's installPacket only when no message was collected. Subclasses supply
 * installPacket and may reuse or override the check.
 */
package kd.imsc.dmw.engine.multiimport.install;

import java.io.File;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.engine.multiimport.model.SubDataCheckResult;
import kd.imsc.dmw.engine.multiimport.model.SubDataConfigureInfo;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallInfo;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallResult;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.utils.ImptFileUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * <p> 多包安装抽象处理器,可扩展添加更多渠道的包操作类.
 */
public abstract class AbstractSubDataImportHandler implements ISubDataImportHandler {
    /**
     * Static and keyed to the abstract class, so every subclass logs under the same name.
     */
    private static final Log logger = LogFactory.getLog(AbstractSubDataImportHandler.class);

    /**
     * <p>子包检查必要参数情况.
     *
     * @param subDataConfigureInfo 子包配置结构
     * @return 检查结果
     */
    @Override
    public SubDataCheckResult checkSubDataPackageFile(SubDataConfigureInfo subDataConfigureInfo) {
        // The result starts unset; exactly one of setSuccess or setFail is called at the end.
        SubDataCheckResult checkResult = new SubDataCheckResult();
        final StringBuilder errorMsg = new StringBuilder();

        // A null configuration yields a single message and skips all other checks.
        if (subDataConfigureInfo == null) {
            errorMsg.append(ResManager.loadKDString("子包配置信息为空！", "AbstractSubDataImportHandler_0", "imsc-dmw-platform", new Object[0]));
        } else {
            logger.info("开始数据包{}基础检查，数据包存放文件夹路径为{}", subDataConfigureInfo.getFileName(), subDataConfigureInfo.getFileDirectory());
            // 1.子包文件名
            if (StringUtils.isEmpty(subDataConfigureInfo.getFileName())) {
                errorMsg.append(ResManager.loadKDString("子包文件名为空！", "AbstractSubDataImportHandler_1", "imsc-dmw-platform", new Object[0]));
            }
            // 2.子包文件路径
            if (!ImptFileUtils.isFileExistWithFilePath(subDataConfigureInfo.getFileDirectory())) {
                errorMsg.append(String.format(ResManager.loadKDString("子数据包【%1$s】文件存放路径为空或不存在！", "AbstractSubDataImportHandler_2", "imsc-dmw-platform", new Object[0]), subDataConfigureInfo.getFileName()));
            }
            // 3.子包文件存在
            String subFilePath = subDataConfigureInfo.getFileDirectory() + File.separator + subDataConfigureInfo.getFileName();
            if (!ImptFileUtils.isFileExistWithFilePath(subFilePath)) {
                errorMsg.append(String.format(ResManager.loadKDString("子数据包【%1$s】文件文件不存在！", "AbstractSubDataImportHandler_3", "imsc-dmw-platform", new Object[0]), subFilePath));
            }
            // 4.安装配置信息
            if (subDataConfigureInfo.getInstallInfo() == null) {
                errorMsg.append(String.format(ResManager.loadKDString("子数据包【%1$s】无安装具体配置文件！", "AbstractSubDataImportHandler_4", "imsc-dmw-platform", new Object[0]), subDataConfigureInfo.getFileName()));
            }
            // 5.安装到指定页面单据标识
            final SubDataInstallInfo installInfo = subDataConfigureInfo.getInstallInfo();
            // Guarded on a non-null install info, so a missing install info reports only the
            // previous message.
            if (installInfo != null && StringUtils.isEmpty(installInfo.getFormId())) {
                errorMsg.append(String.format(ResManager.loadKDString("子数据包【%1$s】无安装到指定页面单据标识当中！", "AbstractSubDataImportHandler_5", "imsc-dmw-platform", new Object[0]), subDataConfigureInfo.getFileName()));
            }
        }
        // 返回空字符串为验证通过，否则验证异常
        if (StringUtil.isEmpty(errorMsg.toString())) {
            checkResult.setSuccess(true);
        } else {
            checkResult.setFail(errorMsg.toString());
        }

        return checkResult;
    }

    /**
     * waitResult is passed unchanged as installPacket's second argument.
     */
    public SubDataInstallResult executeImport(SubDataConfigureInfo subDataConfigureInfo, boolean waitResult) throws DmwImptException {

        // 检查基础信息
        SubDataCheckResult subDataCheckResult = checkSubDataPackageFile(subDataConfigureInfo);

        if (!subDataCheckResult.isSuccess()) {
            // Failed checks surface as a DmwImptException with code 404 carrying the joined
            // messages, and installPacket is not called.
            throw new DmwImptException(subDataCheckResult.getErrorMsg(), 404);
        }

        return installPacket(subDataConfigureInfo, waitResult);
    }

}
