/*
 * Static factories for list and plain form show parameters used to open pages. Each sets the form
 * id and show type, then applies caption, filters, custom plugin and custom parameters only when
 * they are non-empty, so null or empty arguments leave the parameter's defaults in place.
 */
package kd.imsc.dmw.engine.multiimport.install;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class ShowParameterBuilder {
    /**
     * formId becomes the bill form and listId the list form shown over it; ImportParamAdapterProxy
     * passes the import template id as listId.
     */
    public static ListShowParameter listShowParameter(String formId, String listId, ShowType showType, Map<String, Object> customParams, List<QFilter> qFilters, String caption, String custPlugin) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setFormId(listId);
        showParameter.setBillFormId(formId);
        if (!StringUtils.isEmpty(caption)) {
            showParameter.setCaption(caption);
        }

        if (qFilters != null && !qFilters.isEmpty()) {
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }

        if (!StringUtils.isEmpty(custPlugin)) {
            showParameter.addCustPlugin(custPlugin);
        }

        if (customParams != null && !customParams.isEmpty()) {
            showParameter.setCustomParams(customParams);
        }

        return showParameter;
    }

    /**
     * Works like the list variant but takes no filters; pageId is the form that is opened.
     */
    public static FormShowParameter formShowParameter(String pageId, ShowType showType, Map<String, Object> customParams, String caption, String custPlugin) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(pageId);
        showParameter.getOpenStyle().setShowType(showType);
        if (!StringUtils.isEmpty(caption)) {
            showParameter.setCaption(caption);
        }

        if (!StringUtils.isEmpty(custPlugin)) {
            showParameter.addCustPlugin(custPlugin);
        }

        if (customParams != null && !customParams.isEmpty()) {
            showParameter.setCustomParams(customParams);
        }

        return showParameter;
    }
}
