// Stand-in for the platform's import log of one form, written for this project's callers; not the platform itself.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * One form's counts in bos_importlog.data (standin.ImportService writes them).
 */
public class ImportLogger {

    private int total;
    private int failed;
    private String errFile;
    private List<String> errors = new ArrayList<>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public String getErrFile() {
        return errFile;
    }

    public void setErrFile(String errFile) {
        this.errFile = errFile;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

    @Override
    public String toString() {
        return "total: " + total + ", failed: " + failed + (errors.isEmpty() ? "" : ", " + String.join("; ", errors));
    }
}
