// Stand-in for the platform's background task of the standard import, written for this project's callers; not the platform itself.
package kd.bos.form.plugin.impt;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Imports the file of the import page ("pageId") into its bill and fills the import log ("logId"), through the
 * stand-in's import service (standin.ImportService).
 */
public class ImportService extends AbstractTask {

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        new standin.ImportService().startImport((String) params.get("pageId"), String.valueOf(params.get("logId")));
    }
}
