package kd.imsc.dmw.plugin.formplugin.multiimport.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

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
 * New schemes made in the guide from the scheme list.
 */
class ImportSchemeGuidePluginTest {

    @BeforeEach
    void data() {
        SchemeFixture.create();
        Session.login(SchemeFixture.USER, 0L);
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    /** Only targets of the clouds the licence need not allow are offered; a template with two columns, the target chosen, both fields matched by name, saved; the list shows it. */
    @Test
    void savesANewSchemeWithItsAutoMatchedMappings() {
        TestData.save("dmw_importtarget", 5_000_010_109L, "number", "T09", "name", "员工", "target_formid", "bos_user",
                "importcode", "00.09", "importway", "new", "order", 9, "cloud", "hrmp", "checkgroup", "1");
        ListView list = Host.openList("dmw_impscheme");
        Host.itemClick(list, "newone", "newone");
        ListView f7 = Host.f7(Host.child(list), "targetobjs");
        assertEquals(List.of(SchemeFixture.TARGET), f7.getRows().stream().map(DynamicObject::getPkValue).toList());
        Host.close(Host.child(list));
        FormView guide = SchemeFixture.guide(list, "S001", "编码", "名称");
        FormView mapping = SchemeFixture.mapping(guide);
        assertEquals(List.of(" 已根据文档Sheet页签中列名自动匹配对象中为空字段。"), Host.notices(mapping, "tip"));

        Host.click(guide, "btnsave");

        assertEquals(List.of(" 保存成功。"), Host.notices(list, "success"));
        DynamicObject scheme = SchemeFixture.scheme("S001");
        assertEquals(List.of(scheme.getPkValue()), list.getRows().stream().map(DynamicObject::getPkValue).toList());
        DynamicObject entry = scheme.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("bd_measureunits", entry.getDynamicObject("billentity").getString("target_formid"));
        assertEquals("单位", entry.getString("sourcesheet").replace(",", ""));
    }

    /** A required field left unmapped is refused; a template with a column name twice is refused with the checker's text, shown once. */
    @Test
    void refusesUnmappedRequiredFieldsAndDuplicateColumns() {
        ListView list = Host.openList("dmw_impscheme");
        FormView guide = SchemeFixture.guide(list, "S002", "名称", "备注");
        Host.click(guide, "btnsave");
        assertEquals(List.of("计量单位: 存在必录字段未完成字段映射。\r\n"), Host.notices(guide, "error"));
        assertNull(SchemeFixture.scheme("S002"));

        Host.upload(guide, "scheme_attachment", "dup.xlsx", SchemeFixture.xlsx(new String[] {"单位", "编码", "编码"}));
        assertEquals(List.of("计量单位: 存在必录字段未完成字段映射。\r\n",
                "存在同页签下名称相同的字段（页签【单位】编码字段），将无法进行字段映射和取值，请调整后再上传文件。\r\n"), Host.notices(guide, "error"));
    }
}
