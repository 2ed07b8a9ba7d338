package kd.imsc.dmw.plugin.formplugin.eas;

import static kd.imsc.dmw.TestData.load;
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

    /** One org gives its number as the org mark, two give none; the account rows lose their mapping. */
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

    /** The mapping picker offers the general mappings of all the chosen orgs, and those of no org. */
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

    /**
     * An account mapping made in its form: the picked target dimension fills its number; the target account must have
     * that dimension; the saved mapping is enabled, so a second one of the same source account is refused.
     */
    @Test
    void anAccountMappingMadeInItsFormIsChecked() {
        save("bd_asstacttype", 6_100_003_001L, "number", "KH", "name", "客户");
        save("bd_asstacttype", 6_100_003_002L, "number", "GYS", "name", "供应商");
        DynamicObject account = save("bd_accountview", 6_100_003_101L, "number", "1122", "name", "应收账款");
        account.getDynamicObjectCollection("checkitementry").addNew().set("asstactitem", 6_100_003_001L);
        save(account);
        save("dmw_eas_dimension", 6_100_003_201L, "number", "E-KH", "name", "EAS客户", "enable", true);
        FormView form = open("dmw_acc_convert");
        Host.setValue(form, "number", "A1");
        Host.setValue(form, "srcacctnum", "1122");
        Host.setValue(form, "taracctnum", "1122");
        Host.addRow(form, "entryentity");
        Host.setValue(form, "srcasst", 6_100_003_201L, 0);
        Host.pick(Host.f7(form, "tarasst"), 6_100_003_002L);
        assertEquals("GYS", form.getModel().getValue("tarasstnum", 0));
        Host.itemClick(form, "save", "save");
        assertEquals(List.of("该单据中目标科目的核算维度无供应商核算维度，请复核数据。"), Host.notices(form, "error"));

        Host.pick(Host.f7(form, "tarasst"), 6_100_003_001L);
        Host.itemClick(form, "save", "save");
        assertEquals("1", load("dmw_acc_convert", (Long) form.getModel().getDataEntity().getPkValue()).getString("enable"));
        FormView second = open("dmw_acc_convert");
        Host.setValue(second, "number", "A2");
        Host.setValue(second, "srcacctnum", "1122");
        Host.itemClick(second, "save", "save");
        assertEquals(List.of("该单据中源科目编码1122与A1单据中数据重复，请复核数据。"), Host.notices(second, "error"));
    }

    /** Each list exports under its label and the time. */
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
