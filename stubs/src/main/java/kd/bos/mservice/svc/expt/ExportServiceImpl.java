// Stand-in for the platform's export service, written for this project's callers; not the platform itself.
package kd.bos.mservice.svc.expt;

import kd.bos.web.actions.export.ExportActionResult;

/**
 * The stand-in does not build the platform's standard import templates yet: every export reports failure.
 */
public class ExportServiceImpl {

    public ExportActionResult doExportAction(String exportType, String taskId, String templateId, boolean exportSrcBillType,
            String moduleId, String formId, String fileName, Object selectedRows, Object filter) {
        return new ExportActionResult(false, null);
    }
}
