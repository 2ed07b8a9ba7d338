// Stand-in for the platform's server-side form session, written for this project's callers; not the platform itself.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import standin.Forms;

/**
 * The open pages of the current web session (standin.Forms).
 */
public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open page of that id, or null. */
    public IFormView getViewNoPlugin(String pageId) {
        return Forms.open(pageId);
    }

    /** The page cache of the open page of that id, or null. */
    public IPageCache getPageCache(String pageId) {
        IFormView view = Forms.open(pageId);
        return view == null ? null : view.getPageCache();
    }
}
