/*
 * Pairs a target's install info with its converted import file location and row count.
 */
package kd.imsc.dmw.engine.multiimport.model;

/**
 * 子数据包配置：安装信息与转换后的导入文件
 */
public class SubDataConfigureInfo {

    /**
     * The only field buildExecParams fills. The directory, name and total are set elsewhere after
     * conversion.
     */
    private SubDataInstallInfo installInfo;

    /** 导入文件所在目录 */
    private String fileDirectory;

    /** 导入文件名 */
    private String fileName;

    /** 导入文件的数据行数 */
    private int total;

    public SubDataInstallInfo getInstallInfo() {
        return installInfo;
    }

    public void setInstallInfo(SubDataInstallInfo installInfo) {
        this.installInfo = installInfo;
    }

    public String getFileDirectory() {
        return fileDirectory;
    }

    public void setFileDirectory(String fileDirectory) {
        this.fileDirectory = fileDirectory;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
