/*
 * Control keys for the financial report page: view, preview, print, download, the attachment
 * count, the operation column and the parameter view.
 */
package kd.imsc.dmw.consts;

public class EasFinReportConst {
    public static final String VIEW_DOC = "viewdoc";
    public static final String PREVIEW_REPORT = "previewreport";
    public static final String VIEW_REPORT = "viewreport";
    public static final String PRINT = "print";
    public static final String ATTACH_NUM = "attachnum";
    public static final String OP_COLUMN = "opcolumn";
    public static final String DOWNLOAD_REPORT = "downloadreport";
    public static final String PARAMETER_VIEW = "parameter_view";
}
