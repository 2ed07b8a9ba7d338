// Stand-in for the platform's tree list model, written for this project's callers; not the platform itself.
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.Map;

/**
 * The query parameters of a tree list: "order" names the field its rows are sorted by.
 */
public class TreeListModel {

    private final Map<String, Object> queryParas = new HashMap<>(4);

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }
}
