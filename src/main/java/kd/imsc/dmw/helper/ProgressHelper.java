/*
 * Keeps a per-page "finished" flag in the view's page cache as the text true or false.
 */
package kd.imsc.dmw.helper;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;

public class ProgressHelper {
    private static final String CACHE_KEY_IS_FINISHED = "cachekey_isfinished";

    public static boolean isFinished(IFormView view) {
        final String finished = view.getPageCache().get(CACHE_KEY_IS_FINISHED);
        // A missing or blank entry reads as not finished.
        if (StringUtils.isBlank(finished)) {
            return false;
        }
        return Boolean.parseBoolean(finished);
    }

    public static void setFinished(IFormView view, boolean finished) {
        view.getPageCache().put(CACHE_KEY_IS_FINISHED, String.valueOf(finished));
    }
}
