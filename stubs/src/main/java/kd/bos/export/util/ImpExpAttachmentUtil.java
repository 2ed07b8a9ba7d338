// Stand-in for the platform's import and export attachment utilities, written for this project's callers; not the platform itself.
package kd.bos.export.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import standin.Meta;

public class ImpExpAttachmentUtil {

    /** The attachment panels the form's metadata declares. */
    public static List<AttachmentPanelAp> getAttachmentPanelAps(String formId) {
        List<AttachmentPanelAp> panels = new ArrayList<>();
        JSONObject controls = Meta.json(formId).getJSONObject("controls");
        for (Map.Entry<String, Object> c : controls == null ? new JSONObject().entrySet() : controls.entrySet()) {
            if (AttachmentPanel.class.getName().equals(c.getValue())) {
                panels.add(new AttachmentPanelAp(c.getKey()));
            }
        }
        return panels;
    }
}
