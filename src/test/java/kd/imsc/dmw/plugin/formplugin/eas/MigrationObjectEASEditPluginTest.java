/*
 * Edits EAS migration objects on the modules and objects that
 * DmwSchemeEASEditPluginTest.modulesAndObjects saves: the sort number, the pickers for the init
 * scheme, EAS objects and solution package, and the save and delete checks. open(pk) shows the
 * bill, in add-new mode when pk is null and in edit mode otherwise. Tests also use that class's
 * scheme helpers to check how objects appear in schemes.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static kd.imsc.dmw.TestData.save;
import static kd.imsc.dmw.plugin.formplugin.eas.DmwSchemeEASEditPluginTest.DEPT;
import static kd.imsc.dmw.plugin.formplugin.eas.DmwSchemeEASEditPluginTest.M1;
import static kd.imsc.dmw.plugin.formplugin.eas.DmwSchemeEASEditPluginTest.M2;
import static kd.imsc.dmw.plugin.formplugin.eas.DmwSchemeEASEditPluginTest.ORG;
import static kd.imsc.dmw.plugin.formplugin.eas.DmwSchemeEASEditPluginTest.VOUCHER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.imsc.dmw.TestData;
import standin.Host;
import standin.Platform;

/**
 * The EAS migration object: its sort number, the integration schemes, EAS objects and solution package it
 * picks, and the save and delete checks (data of DmwSchemeEASEditPluginTest).
 */
class MigrationObjectEASEditPluginTest {

    /**
     * Key of the data-copy trigger that the init-scheme test saves itself.
     */
    private static final long TRIGGER = 6_000_004_001L;

    @BeforeEach
    void data() {
        DmwSchemeEASEditPluginTest.modulesAndObjects();
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    private static FormView open(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("dmw_migration_object_eas");
        p.setPkId(pk);
        // A null key means a new object; any other key opens the saved one for editing.
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return Host.open(p);
    }

    /** A new object takes the next sort number of its module; ticking init picks its data-copy scheme from a list. */
    @Test
    void newObjectTakesTheNextSortNumberAndPicksItsInitScheme() {
        save("isc_data_copy_trigger", TRIGGER, "number", "TRG01", "name", "S-org", "enable", true);
        FormView view = open(null);
        Host.setValue(view, "group", M1);
        // Choosing module M1 fills the next sort number of that module, expected to be 4.
        assertEquals(4, view.getModel().getValue("sortnum"));

        Host.setValue(view, "issupportinit", true);
        // Ticking init support fixes the integration type to data-copy trigger before a scheme is
        // picked.
        assertEquals("isc_data_copy_trigger", view.getModel().getValue("initintegrattype"));
        Host.click(view, "initschemename");
        ListView schemes = (ListView) Host.child(view);
        // The scheme picker is a bos_listf7 list of triggers.
        assertEquals("bos_listf7", schemes.getFormShowParameter().getFormId());
        Host.pick(schemes, TRIGGER);
        // The pick copies both the trigger's name and its id onto the object.
        assertEquals(List.of("S-org", TRIGGER), List.of(view.getModel().getValue("initschemename"), view.getModel().getValue("initschemeid")));
    }

    /** An object made, submitted and audited in its form is enabled, and a new scheme's tree offers it. */
    @Test
    void anObjectMadeInItsFormIsOfferedToSchemes() {
        FormView view = open(null);
        Host.setValue(view, "number", "post");
        Host.setValue(view, "name", "Post");
        Host.setValue(view, "group", M2);
        Host.setValue(view, "issupportinit", true);
        Host.itemClick(view, "bar_save", "save");
        Host.itemClick(view, "bar_submit", "submit");
        Host.itemClick(view, "bar_audit", "audit");
        DynamicObject post = TestData.load("dmw_migration_object_eas", (Long) view.getModel().getDataEntity().getPkValue());
        // After save, submit and audit the object is enabled with status C.
        assertEquals(List.of(true, "C"), List.of(post.getBoolean("enable"), post.getString("status")));
        FormView scheme = DmwSchemeEASEditPluginTest.open(null);
        // The model value is written comma-wrapped (,A,), as a multi-select field stores it.
        Host.setValue(scheme, "migrationmodel", ",A,");
        // The new scheme's tree now lists Post under 总账 next to Voucher.
        assertEquals("全部[基础[Org User Dept] 总账[Voucher Post]]", DmwSchemeEASEditPluginTest.tree(scheme));
    }

    /** The EAS objects come from a multi-select list; the solution package from the package picker. */
    @Test
    void picksEasObjectsAndASolutionPackage() {
        save("isc_metadata_schema", 6_000_005_001L, "number", "T_ORG", "name", "组织");
        save("isc_metadata_schema", 6_000_005_002L, "number", "T_USER", "name", "用户");
        save("isc_solution_center", 6_000_006_001L, "number", "SP01", "name", "基础包");
        save("isc_solution_center", 6_000_006_002L, "number", "SP02", "name", "财务包");
        FormView view = open(ORG);

        Host.click(view, "easobjectname");
        Host.pick((ListView) Host.child(view), 6_000_005_001L, 6_000_005_002L);
        // Picking two schemas joins their names and their ids, each with a semicolon, in pick
        // order.
        assertEquals(List.of("组织;用户", "6000005001;6000005002"),
                List.of(view.getModel().getValue("easobjectname"), view.getModel().getValue("easobjectid")));

        Host.click(view, "solutionpackage");
        FormView packages = Host.child(view);
        assertEquals(2, packages.getModel().getEntryEntity("entryentity").size());
        // Row index 1 is the second package, SP02.
        Host.selectRows(packages, "entryentity", 1);
        Host.click(packages, "btnok");
        assertEquals(List.of("财务包", "SP02", 6_000_006_002L), List.of(view.getModel().getValue("solutionpackage"),
                view.getModel().getValue("solutionpackagenum"), view.getModel().getValue("solutionpackageid")));
    }

    /** Unticking the model of a scheme that uses the object is refused; a dependency must support the object's models. */
    @Test
    void saveChecksTheSchemesAndDependencies() {
        // A saved scheme that uses VOUCHER; the error below names it 方案一.
        DmwSchemeEASEditPluginTest.scheme(",B,", "A", VOUCHER, "2.001", 1);
        FormView voucher = open(VOUCHER);
        Host.setValue(voucher, "issupportall", false);
        Host.itemClick(voucher, "bar_save", "save");
        assertEquals(List.of("迁移对象已包含在全量迁移方案[方案一]中，不允许取消是否支持全量迁移！"), Host.notices(voucher, "error"));
        // The refused save leaves issupportall true in storage.
        assertEquals(true, TestData.load("dmw_migration_object_eas", VOUCHER).getBoolean("issupportall"));

        FormView post = open(null);
        Host.setValue(post, "number", "post");
        Host.setValue(post, "issupportinit", true);
        Host.setValue(post, "issupportall", true);
        Host.setValue(post, "easobjectrelys", new Object[] {DEPT});
        Host.itemClick(post, "bar_save", "save");
        // DEPT does not support full migration while post does, so the dependency is refused and
        // Dept is named.
        assertEquals(List.of("依赖迁移对象Dept不支持全量迁移，但当前对象支持，请重新选择。"), Host.notices(post, "error"));
    }

    /** The list is ordered by sort number; an object another one relies on is not deleted. */
    @Test
    void listOrdersBySortNumberAndKeepsAnObjectOthersRelyOn() {
        ListView list = Host.openList("dmw_migration_object_eas");
        // The rows follow sort number, not number or name.
        assertEquals(List.of("Org", "Voucher", "User", "Dept"),
                list.getRows().stream().map(o -> o.getString("name")).collect(Collectors.toList()));

        Host.select(list, ORG);
        Host.itemClick(list, "tbldel", "delete");
        // ORG is referenced in another object's dependency field, so the delete is refused and the
        // record stays.
        assertEquals(List.of("“EAS迁移对象”的字段“依赖迁移对象”引用了此数据，不能被删除。"), Host.notices(list, "error"));
        assertNotNull(TestData.load("dmw_migration_object_eas", ORG));
    }
}
