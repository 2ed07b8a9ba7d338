/*
 * Base class for mapping forms that reads the custom parameters passed in by the form that opened
 * them: the template read info under import_t_info and the target form info under import_target.
 * Each getter reads the parameter map again on every call, and subclasses build their labels and
 * lists from these values.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.engine.multiimport.model.ImportTemplateReadInfoModel;

/**
 * 映射抽象类
 */
public class AbstractBaseMappingFormPlugin extends AbstractFormPlugin {
	private static final Log LOGGER = LogFactory.getLog(AbstractBaseMappingFormPlugin.class);

	protected Map<String, Object> getFormParams() {
		return this.getView().getFormShowParameter().getCustomParams();
	}

	protected ImportTemplateReadInfoModel getTemplateInfoModel() {
		JSONObject infoObj = (JSONObject) getFormParams().get("import_t_info");
		// A missing parameter gives null here, and getSheetNameItems turns that into an empty
		// list.
		if (infoObj == null) { 
			return null;
		}
		return infoObj.toJavaObject(ImportTemplateReadInfoModel.class);
	}

	protected List<String> getSheetNameItems() {
		ImportTemplateReadInfoModel infoModel = getTemplateInfoModel();
		if (infoModel == null) {
			return new ArrayList<>();
		}
		// Callers always receive a list, never null, even when the model has no sheet names.
		return infoModel.getSheetNameList() == null ? new ArrayList<>() : infoModel.getSheetNameList();
	}

	protected String getTargetFormId() {
		JSONObject targetObj = (JSONObject) getFormParams().get("import_target");
		if (targetObj == null) {
			return "";
		}
		return targetObj.getString("target_formid");
	}

	protected String getTargetFormName() {
		JSONObject targetObj = (JSONObject) getFormParams().get("import_target");
		if (targetObj == null) {
			return "";
		}
        // The name is a multilingual object, and the entry read from it is the one whose key is
        // the current language's enum name().
        return targetObj.getJSONObject("name").getString(RequestContext.get().getLang().name());
	}
}
