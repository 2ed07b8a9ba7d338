/*
 * Scheme header form. When new data is created, it shows the import target as "name # form id" in
 * a label and points a hyperlink at a standard template built from that target's id and name.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import kd.imsc.dmw.helper.StdTemplateReadHelper;

/**
 * 方案标签
 */
public class ImportLabelFormPlugin extends AbstractBaseMappingFormPlugin {
	private static final String LABEL_NAME = "label_name";
	private static final String STDTEMPLATEHYPERLINK = "stdtemplatehyperlink";

	private void initLabelInfo() {
		Label targetLabel = (Label) this.getView().getControl(LABEL_NAME);
		// Both parts come from the import_target parameter; when that parameter is absent, both
		// are empty strings.
		targetLabel.setText(String.format("%1s # %2s", this.getTargetFormName(), this.getTargetFormId()));
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Setup runs between beginInit and endInit, so this pair must stay balanced around any
		// step added here.
		this.getModel().beginInit();
		initLabelInfo();
		// 标准模板下载按钮url
		Hyperlink hyperlink = (Hyperlink) this.getView().getControl(STDTEMPLATEHYPERLINK);
		// The URL comes from the helper, built from the same target id and name that the label
		// shows.
		hyperlink.setUrl(StdTemplateReadHelper.pushBillTemplate(getTargetFormId(), getTargetFormName()));
		this.getModel().endInit();
	}

	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		super.beforePropertyChanged(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}
}
