// Stand-in internal: the platform's form service of app "bos" (standin.Services); not the platform itself.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;

/**
 * A form belongs to the app its metadata names ("app"), else to the app of its key's prefix (dmw_impscheme: dmw).
 * A page configured on the server (FormConfigFactory.createConfig) opens with the action "loadData" and closes with
 * the toolbar item "close".
 */
public class FormService {

    private static final Map<String, FormShowParameter> CONFIGURED = new ConcurrentHashMap<>();

    public String getAppId(String formId) {
        String app = Meta.json(formId).getString("app");
        return app != null ? app : formId.split("_")[0];
    }

    /** Keeps the page's show parameter under its page id (a new one when it has none). */
    public static void configure(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(Forms.newPageId());
        }
        CONFIGURED.put(parameter.getPageId(), parameter);
    }

    public void batchInvokeAction(String pageId, String actions) {
        for (Object a : JSONArray.parseArray(actions)) {
            JSONObject action = (JSONObject) JSON.toJSON(a);
            if ("loadData".equals(action.getString("methodName")) && CONFIGURED.containsKey(pageId)) {
                Forms.show(null, CONFIGURED.remove(pageId));
            } else if ("itemClick".equals(action.getString("methodName")) && Forms.open(pageId) != null) {
                Forms.open(pageId).close();
            }
        }
    }
}
