/*
 * List plugin for EAS organizations whose "obtaineasorg" toolbar item opens the shared
 * "dmw_obtain_page" form as a modal. It passes the EAS query, the target table "dmw_eas_org", the
 * button caption and two JSON arrays that pair local fields with EAS columns, and the opened form
 * runs the transfer.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 组织列表插件
 */
public class EasOrgListPlugin extends AbstractListPlugin {
    //获取组织数据
    private static final String OBTAIN_EAS_ORG = "obtaineasorg";
    /**
     * XH_FIELDS and EAS_FIELDS are paired by position: number comes from fnumber, name from
     * fname_l2, abbrname from fsimplename and orgform from typename, so both arrays must keep the
     * same length and order.
     */
    private static final String[] XH_FIELDS = new String[]{"number", "name", "abbrname", "orgform"};
    private static final String[] EAS_FIELDS = new String[]{"fnumber", "fname_l2", "fsimplename", "typename"};

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // 工具栏操作处理
        String key = evt.getItemKey();
        if (OBTAIN_EAS_ORG.equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("获取EAS组织数据", "EasOrgListPlugin_0",
                    "imsc-dmw-platform", new Object[0]));
            parameter.setFormId("dmw_obtain_page");
            // The query keeps only base units whose FIsUnion is '0' and joins the admin-org and
            // layer-type tables; the layer type name is aliased to typename to match the last
            // entry of EAS_FIELDS.
            String sql = "select a.Fid,a.FNumber,a.FName_L2,b.FLAYERTYPEID,c.FNAME_L2 as typename from T_ORG_BASEUNIT as a " +
                    "left join T_Org_Admin as b on a.fid=b.fid left join T_ORG_LAYERTYPE as c on b.FLAYERTYPEID =c.FID " +
                    "where a.FIsUnion = '0'";
            // The arrays are serialized to JSON strings because the receiving form reads every
            // custom parameter as a String.
            parameter.setCustomParam("xhFields", JSON.toJSONString(XH_FIELDS));
            parameter.setCustomParam("easFields", JSON.toJSONString(EAS_FIELDS));
            parameter.setCustomParam("sql", sql);
            parameter.setCustomParam("eastablename", "dmw_eas_org");
            parameter.setCustomParam("name", ResManager.loadKDString("获取EAS组织信息", "EasOrgListPlugin_1",
                    "imsc-dmw-platform", new Object[0]));
            this.getView().showForm(parameter);

        }
    }
}
