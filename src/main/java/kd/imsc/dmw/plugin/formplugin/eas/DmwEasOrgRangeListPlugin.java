/*
 * Adds a "get EAS org data" button to the front of panel flexpanelap2 once the list's data is
 * created, and on click pulls organisation units from EAS into dmw_eas_org. The button is inserted
 * as metadata at runtime, so onGetControl supplies a Toolbar under the same key with this plugin
 * as its item click listener, and registerListener subscribes to clicks on that key. A click runs
 * queryDataAndSave with the form's "linkId" custom parameter. Only an empty save message clears
 * the F7 selected list and shows a success notice.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.F7SelectedList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.ButtonAp;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.eas.EasQueryHelper;
import kd.imsc.dmw.utils.StringUtils;

/**
 * EAS 组织范围主面板
 */
public class DmwEasOrgRangeListPlugin extends AbstractListPlugin implements TreeNodeClickListener, ClickListener {


    private static final Log logger = LogFactory.getLog(DmwEasOrgRangeListPlugin.class);


    /**
     * One key is used as the button id, the button key, the control key in onGetControl and the
     * click filter, so a click arrives only while all four stay equal.
     */
    private static final String GET_EAS_ORGDATA = "geteasorgdata";

    /**
     * Paired by index with EAS_FIELDS: number takes fnumber, name takes fname_l2, abbrname takes
     * fsimplename, orgform takes typename.
     */
    private static final String[] XH_FIELDS = new String[]{"number", "name", "abbrname", "orgform"};

    private static final String[] EAS_FIELDS = new String[]{"fnumber", "fname_l2", "fsimplename", "typename"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(GET_EAS_ORGDATA);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.addGetEasOrgButton();
    }

    public void onGetControl(OnGetControlArgs e) {

        if (GET_EAS_ORGDATA.equals(e.getKey())) {
            Toolbar toolbar = new Toolbar();
            toolbar.setKey(GET_EAS_ORGDATA);
            toolbar.setView(this.getView());
            toolbar.addItemClickListener(this);
            e.setControl(toolbar);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if (StringUtils.equals(GET_EAS_ORGDATA, controlKey)) {
            // A non-empty message returns false and nothing is shown. Exceptions leave the method
            // before the F7 list is touched.
            if (this.queryDataAndSave()) {
                F7SelectedList f7 = this.getControl("f7selectedlistap");
                f7.removeAllItems();
                this.getView().showSuccessNotification(ResManager.loadKDString("EAS组织信息已成功获取",
                        "DmwEasOrgRangeFormPlugin_2",
                        "imsc-dmw-platform"));
            }
        }
    }


    /**
     * 查询EAS数据并存储
     *
     * @return 存储未返回错误信息时为 true
     */
    private boolean queryDataAndSave() {
        // The left joins keep base units that have no admin row, and their layer type and typename
        // come back null. The typename alias is the column name listed in EAS_FIELDS.
        String sql = "select a.Fid,a.FNumber,a.FName_L2,b.FLAYERTYPEID,c.FNAME_L2 as typename from T_ORG_BASEUNIT as a "
                + "left join T_Org_Admin as b on a.fid=b.fid "
                + "left join T_ORG_LAYERTYPE as c on b.FLAYERTYPEID =c.FID";
        Object linkId = this.getView().getFormShowParameter().getCustomParam("linkId");
        String msg = "";
        try {
            List<Map<String, Object>> resultList = EasQueryHelper.queryEasData((Long) linkId, sql);
            // saveXhData receives the rows plus both field arrays and returns a message, where the
            // empty string means success.
            msg = EasQueryHelper.saveXhData("dmw_eas_org", resultList, XH_FIELDS, EAS_FIELDS);
        } catch (Exception e) {
            logger.error(e);
            // Any query or save failure is logged and rethrown with its own message, so updateView
            // is skipped and no boolean is returned.
            throw new DmwBizException(e.getMessage(), e);
        }

        // The view is refreshed whatever the save message was.
        this.getView().updateView();

        return "".equals(msg);
    }


    /**
     * 增加按钮
     */
    private void addGetEasOrgButton() {
        ButtonAp getEasOrgButton = new ButtonAp();
        getEasOrgButton.setId(GET_EAS_ORGDATA);
        getEasOrgButton.setKey(GET_EAS_ORGDATA);
        getEasOrgButton.setName(new LocaleString(ResManager.loadKDString("获取EAS组织信息",
                "DmwEasOrgRangeFormPlugin_1",
                "imsc-dmw-platform")));
        List<Map<String, Object>> items = new ArrayList<>(1);
        // createControl turns the metadata into the map form that insertControls takes. Index 0
        // below places the button ahead of the existing controls.
        items.add(getEasOrgButton.createControl());
        // 添加按钮
        Container toolbar = this.getView().getControl("flexpanelap2");
        toolbar.insertControls(0, items);
    }
}
