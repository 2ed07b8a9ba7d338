package kd.imsc.dmw.engine.multiimport.install;

import kd.imsc.dmw.engine.multiimport.model.SubDataCheckResult;
import kd.imsc.dmw.engine.multiimport.model.SubDataConfigureInfo;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallResult;

/**
 * <p> 多包安装处理器. 提供接口方法
 */
public interface ISubDataImportHandler {

    /**
     * <p>检查子包存放情况.
     * <p>1.子包在zip包中位置配置是否丢失
     * <p>2.子包路径情况
     *
     * @param subDataConfigureInfo 子包安装配置信息
     * @return 检查结果
     */
    SubDataCheckResult checkSubDataPackageFile(SubDataConfigureInfo subDataConfigureInfo);

    /**
     * <p> 处理子包结果.
     *
     * @param subDataConfigureInfo 配置信息
     * @return 处理结果封装结构
     */
    SubDataInstallResult installPacket(SubDataConfigureInfo subDataConfigureInfo, boolean remoteExcute);
}
