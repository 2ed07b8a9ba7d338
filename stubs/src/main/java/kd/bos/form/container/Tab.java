// Stand-in for the platform's tab control, written for this project's callers; not the platform itself.
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/**
 * Activating another page selects it as the user would: the tab's listeners get tabSelected.
 */
public class Tab extends Container {

    public void addTabSelectListener(TabSelectListener listener) {
        listen(TabSelectListener.class, listener);
    }

    public String getCurrentTab() {
        return (String) recorded("current");
    }

    public void activeTab(String tabKey) {
        if (tabKey.equals(getCurrentTab())) {
            return;
        }
        record("current", tabKey);
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : view().listeners(getKey(), TabSelectListener.class)) {
            l.tabSelected(evt);
        }
    }
}
