package kd.imsc.dmw.plugin.formplugin.eas;

import static kd.imsc.dmw.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Platform;

/**
 * The conversion mapping forms: the EAS org fills the org mark and limits the general mappings offered;
 * their lists and those of the EAS orgs and dimensions export under their own file names.
 */
class ConvMapEditPluginTest {

    static final long O1 = 6_100_001_001L;
    static final long O2 = 6_100_001_002L;

    @BeforeEach
    void data() {
        save("dmw_eas_org", O1, "number", "01", "name", "总部", "enable", true, "status", "C");
        save("dmw_eas_org", O2, "number", "02", "name", "分部", "enable", true, "status", "C");
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    private static FormView open(String formId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        return Host.open(p);
    }

    /** C1-C3: one org gives its number as the org mark, two give none; the account rows lose their mapping. */
    @Test
    void theOrgFillsTheOrgMark() {
        DynamicObject general = save("dmw_universal_convert", 6_100_002_001L, "number", "U1", "enable", "1");
        FormView account = open("dmw_acc_convert");
        account.getModel().batchCreateNewEntryRow("entryentity", 1);
        account.getModel().setValue("mapping", general, 0);
        Host.setValue(account, "org", new Object[] {O1});
        assertEquals("01", account.getModel().getValue("orgmark"));
        assertNull(account.getModel().getValue("mapping", 0));
        Host.setValue(account, "org", new Object[] {O1, O2});
        assertEquals("", account.getModel().getValue("orgmark"));

        for (String formId : List.of("dmw_cash_convert", "dmw_universal_convert")) {
            FormView view = open(formId);
            Host.setValue(view, "org", new Object[] {O2});
            assertEquals("02", view.getModel().getValue("orgmark"));
        }
    }

    /** C1: the mapping picker offers the general mappings of all the chosen orgs, and those of no org. */
    @Test
    void theMappingPickerOffersMappingsOfTheChosenOrgs() {
        DynamicObject both = save("dmw_universal_convert", 6_100_002_001L, "number", "U-both", "enable", "1");
        both.getDynamicObjectCollection("org").addNew().set("fbasedataid", O1);
        both.getDynamicObjectCollection("org").addNew().set("fbasedataid", O2);
        save(both);
        DynamicObject other = save("dmw_universal_convert", 6_100_002_002L, "number", "U-02", "enable", "1");
        other.getDynamicObjectCollection("org").addNew().set("fbasedataid", O2);
        save(other);
        save("dmw_universal_convert", 6_100_002_003L, "number", "U-none", "enable", "1");

        FormView cash = open("dmw_cash_convert");
        Host.setValue(cash, "org", new Object[] {O1});
        cash.getModel().batchCreateNewEntryRow("entryentity", 1);
        ListView picker = Host.f7(cash, "mapping");
        assertEquals(List.of("U-both", "U-none"), picker.getRows().stream().map(o -> o.getString("number")).collect(Collectors.toList()));
    }

    /** C7: each list exports under its label and the time. */
    @Test
    void listsExportUnderTheirOwnNames() {
        List<String> names = Arrays.asList("dmw_acc_convert", "dmw_cash_convert", "dmw_universal_convert", "dmw_eas_org",
                "dmw_eas_dimension").stream().map(entity -> Host.export(Host.openList(entity))).collect(Collectors.toList());
        List<String> labels = List.of("会计科目通用映射转换关系", "现金流量项目通用映射转换关系", "通用映射转换关系", "EAS组织", "EAS核算维度");
        for (int i = 0; i < labels.size(); i++) {
            assertTrue(names.get(i).matches(labels.get(i) + "\\d{14}\\.xlsx"), names.get(i));
        }
    }
}
