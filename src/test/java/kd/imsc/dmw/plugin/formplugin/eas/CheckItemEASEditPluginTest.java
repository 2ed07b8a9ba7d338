/*
 * Drives one check item through its list, its edit form and both micro-service dialogs, and
 * asserts what each step leaves in the model and the UI. Before each test, guide data is seeded
 * and a session opened. After each test, the platform is reset so that saved rows do not reach the
 * next test. Each view comes from the one before it: the form is the child of the list, and each
 * dialog is the child of the form. The steps must therefore run in the order shown.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.imsc.dmw.TestData;
import standin.Host;
import standin.Platform;
import standin.Session;

/**
 * Check items: the list, the repair rows of the edit form, and the micro-service dialog.
 */
class CheckItemEASEditPluginTest {

    @BeforeEach
    void data() {
        // Seeds the data first, because the login on the next line uses EasGuideData.USER.
        EasGuideData.create("GUIDE");
        Session.login(EasGuideData.USER, 0L);
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    /** Repair rows (also a new one) locked by their support, one default row, the micro-service JSON written back, the module taken from the object. */
    @Test
    void maintainsACheckItemAndItsMicroServices() {
        // After the save, the item holds two repair rows: row 0 comes from the guide data and row
        // 1 is this manual type "B" row. The locks asserted below are opposite on the two rows.
        DynamicObject item = TestData.load("dmw_checkitem_eas", EasGuideData.CHECK_ITEM);
        DynamicObject manual = item.getDynamicObjectCollection("entryentity").addNew();
        manual.set("checkrepairtype", "B");
        manual.set("repairillust", "手工处理");
        manual.set("repairpage", "eas");
        // The dialog later reads cloud "fi" and the param value "1" back out of this JSON.
        item.set("micro", "{\"cloud\":\"fi\",\"appid\":\"gl\",\"servicename\":\"CheckService\",\"method\":\"check\","
                + "\"params\":[{\"key\":\"orgId\",\"val\":\"1\",\"name\":\"组织\"}]}");
        TestData.save(item);
        // The cloud and app records use numbers matching the JSON, so the dialog can resolve "fi"
        // to a record; the repair dialog also picks these two ids.
        TestData.save("bos_devportal_bizcloud", 5_000_010_001L, "number", "fi", "name", "财务云");
        TestData.save("bos_devportal_bizapp", 5_000_010_002L, "number", "gl", "name", "总账", "bizcloud", 5_000_010_001L);
        // The list shows CHK01 before CHK00, even though CHK00 is the lower number.
        DynamicObject other = EasGuideData.checkItem(5_000_006_002L, "CHK00", "MeaUnitDuplCheckPlugin");
        other.set("migrationobject", EasGuideData.OBJECT2);
        TestData.save(other);

        ListView list = Host.openList("dmw_checkitem_eas");
        assertEquals(List.of("CHK01", "CHK00"), list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        Host.hyperlink(list, "number", EasGuideData.CHECK_ITEM);
        FormView form = Host.child(list);
        assertEquals(List.of(false, true, true, false, true), List.of(form.ui("repairpage[0]").get("enable"),
                form.ui("repairmethod[0]").get("enable"), form.ui("repairpage[1]").get("enable"),
                form.ui("repairmethod[1]").get("enable"), form.ui("micro").get("mustInput")));

        // The new row, index 2, also gets its repair method locked.
        Host.addRow(form, "entryentity");
        assertEquals(false, form.ui("repairmethod[2]").get("enable"));
        // Making row 1 the default clears row 0, so only one default row remains.
        Host.selectRows(form, "entryentity", 1);
        Host.setValue(form, "isdefaultrepair", true, 1);
        assertEquals(List.of(false, true), List.of(form.getModel().getValue("isdefaultrepair", 0), form.getModel().getValue("isdefaultrepair", 1)));

        Host.click(form, "micro");
        FormView micro = Host.child(form);
        assertEquals(List.of("fi", "1"), List.of(((DynamicObject) micro.getModel().getValue("cloud")).getString("number"),
                micro.getModel().getValue("val", 0)));
        // Only the method is changed; the OK must still write the params back unchanged.
        Host.setValue(micro, "method", "verify");
        Host.click(micro, "btnok");
        JSONObject written = JSON.parseObject((String) form.getModel().getValue("micro"));
        assertEquals(List.of("verify", "orgId", "1"), List.of(written.getString("method"),
                written.getJSONArray("params").getJSONObject(0).getString("key"), written.getJSONArray("params").getJSONObject(0).getString("val")));

        // Row 0 is selected so the repair dialog's result lands in that row's repairmicro.
        Host.selectRows(form, "entryentity", 0);
        Host.click(form, "repairmicro");
        FormView repairMicro = Host.child(form);
        Host.setValue(repairMicro, "cloud", 5_000_010_001L);
        Host.setValue(repairMicro, "appid", 5_000_010_002L);
        Host.click(repairMicro, "btnok");
        assertEquals("gl", JSON.parseObject((String) form.getModel().getValue("repairmicro", 0), Map.class).get("appid"));

        // Choosing the other object fills migrationmodule from it.
        Host.setValue(form, "migrationobject", EasGuideData.OBJECT2);
        assertEquals(EasGuideData.MODULE, ((DynamicObject) form.getModel().getValue("migrationmodule")).getPkValue());
    }
}
