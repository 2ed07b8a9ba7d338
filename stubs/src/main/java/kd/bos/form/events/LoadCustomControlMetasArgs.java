// Stand-in for the platform's custom control metadata arguments, written for this project's callers; not the platform itself.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs {

    private final List<Map<String, Object>> items = new ArrayList<>(2);

    /** Control metadata the plug-ins push to the client. */
    public List<Map<String, Object>> getItems() {
        return items;
    }
}
