/*
 * Opening dmw_obtain_page modally is all that the obtaineasdim toolbar item does. The list hands
 * that form the EAS query, a count query, the target entity dmw_eas_dimension, a display name and
 * the field mappings as custom parameters, and runs no query itself.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * EAS核算维度主面板
 */
public class EasDimensionListPlugin extends AbstractListPlugin {

    private static final String OBTAIN_EAS_DIM = "obtaineasdim";
    /**
     * Paired by index with EAS_FIELDS: number from fnumber, name from fname_l2, type from ftype.
     */
    private static final String[] XH_FIELDS = new String[]{"number", "name", "type"};

    private static final String[] EAS_FIELDS = new String[]{"fnumber", "fname_l2", "ftype"};


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (OBTAIN_EAS_DIM.equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            //设置弹出页面标题
            parameter.setCaption(ResManager.loadKDString("获取EAS核算维度数据", "EasDimensionListPlugin_0", "imsc-dmw-platform"));
            parameter.setFormId("dmw_obtain_page");
            // The first branch returns at most 1000 accounting-item rows with FID above the %s
            // placeholder, which is left unfilled here. The second branch adds every customized
            // type row. FType tags each row's source table as 'A' or 'B'.
            String sql = "SELECT top 1000 a.FID, a.FNumber, a.FName_L2, 'A' as FType FROM T_BD_ASSTACTTYPE as a" +
                    " where a.FID>%s" +
                    " UNION ALL SELECT FID, FNumber, FName_L2, 'B' as FType FROM T_GL_ASSISTCUSTOMIZEDTYPE";
            // Counts only the T_BD_ASSTACTTYPE rows, not the union.
            String countSql = "SELECT count(1) as c FROM T_BD_ASSTACTTYPE as a";

            // The field arrays are passed as JSON text.
            parameter.setCustomParam("xhFields", JSON.toJSONString(XH_FIELDS));
            parameter.setCustomParam("easFields", JSON.toJSONString(EAS_FIELDS));
            parameter.setCustomParam("sql", sql);
            parameter.setCustomParam("countsql", countSql);
            parameter.setCustomParam("eastablename", "dmw_eas_dimension");
            parameter.setCustomParam("name",
                    ResManager.loadKDString("获取EAS核算维度信息", "EasDimensionListPlugin_1", "imsc-dmw-platform"));
            this.getView().showForm(parameter);

        }
    }
}
