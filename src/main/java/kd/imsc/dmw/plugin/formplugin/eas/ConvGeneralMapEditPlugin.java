/*
 * Keeps orgmark in step with the multi-select EAS org field, holding the org's number only when
 * exactly one org is selected.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

public class ConvGeneralMapEditPlugin extends AbstractImbdBdEditPlugin{

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if("org".equals(name)){
            // eas组织
            DynamicObjectCollection newValue = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            // Zero or several selected orgs set orgmark to null.
            if(newValue.size()==1){
                DynamicObject easOrg = newValue.get(0);
                easOrg = easOrg.getDynamicObject("fbasedataid");
                this.getModel().setValue("orgmark", easOrg.get("number"));
            }else{
                this.getModel().setValue("orgmark",null);
            }
        }
    }
}
