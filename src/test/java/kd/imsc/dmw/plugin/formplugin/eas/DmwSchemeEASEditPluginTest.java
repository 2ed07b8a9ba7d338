package kd.imsc.dmw.plugin.formplugin.eas;

import static kd.imsc.dmw.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.imsc.dmw.TestData;
import standin.Host;
import standin.Platform;

/**
 * The EAS migration scheme: its tree of modules and objects, the rows they make, numbering and the save and
 * submit checks. Module M1 (sort 1) holds Org (init and full), User (init and full, relies on Org) and Dept
 * (init only); module M2 (sort 2) holds Voucher (init and full).
 */
class DmwSchemeEASEditPluginTest {

    static final long M1 = 6_000_001_001L;
    static final long M2 = 6_000_001_002L;
    static final long ORG = 6_000_002_001L;
    static final long USER = 6_000_002_002L;
    static final long DEPT = 6_000_002_003L;
    static final long VOUCHER = 6_000_002_004L;
    static final long SCHEME = 6_000_003_001L;

    @BeforeEach
    void data() {
        modulesAndObjects();
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    static void modulesAndObjects() {
        save("dmw_module_eas", M1, "number", "M1", "name", "基础", "enable", true, "sortnum", 1);
        save("dmw_module_eas", M2, "number", "M2", "name", "总账", "enable", true, "sortnum", 2);
        object(ORG, "Org", M1, 1, true);
        DynamicObject user = object(USER, "User", M1, 2, true);
        user.getDynamicObjectCollection("easobjectrelys").addNew().set("fbasedataid", ORG);
        save(user);
        object(DEPT, "Dept", M1, 3, false);
        object(VOUCHER, "Voucher", M2, 1, true);
    }

    /** An enabled, audited migration object supporting the init model, and the full one when asked. */
    static DynamicObject object(long id, String name, long module, int sortnum, boolean supportsAll) {
        return save("dmw_migration_object_eas", id, "number", name.toLowerCase(), "name", name, "group", module,
                "sortnum", sortnum, "enable", true, "status", "C", "issupportinit", true, "issupportall", supportsAll);
    }

    /** A saved scheme with one row per object: default number and execution number. */
    static DynamicObject scheme(String model, String status, Object... rows) {
        DynamicObject scheme = TestData.create("dmw_scheme_eas", SCHEME, "number", "S1", "name", "方案一",
                "migrationmodel", model, "status", status);
        for (int i = 0; i < rows.length; i += 3) {
            DynamicObject row = scheme.getDynamicObjectCollection("treeentryentity").addNew();
            row.set("migrateobject", rows[i]);
            row.set("sortnumdefault", rows[i + 1]);
            row.set("sortnumexec", rows[i + 2]);
        }
        return save(scheme);
    }

    static FormView open(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("dmw_scheme_eas");
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return Host.open(p);
    }

    private static List<String> rows(FormView view) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("treeentryentity")) {
            DynamicObject object = row.getDynamicObject("migrateobject");
            out.add((object == null ? "" : object.getString("name")) + " " + row.getString("sortnumdefault") + "/" + row.getInt("sortnumexec"));
        }
        return out;
    }

    private static Set<String> checked(FormView view) {
        return ((TreeView) view.getControl("treeviewap")).checked();
    }

    @SuppressWarnings("unchecked")
    static String tree(FormView view) {
        StringBuilder out = new StringBuilder();
        for (TreeNode node : (List<TreeNode>) view.ui("treeviewap").get("nodes")) {
            print(node, out);
        }
        return out.toString();
    }

    private static void print(TreeNode node, StringBuilder out) {
        out.append(node.getText());
        if (node.getChildren() != null) {
            out.append('[');
            for (TreeNode child : node.getChildren()) {
                print(child, out);
                out.append(' ');
            }
            out.setLength(out.length() - 1);
            out.append(']');
        }
    }

    /** A submitted scheme opens with its objects checked in the tree and every node locked; a blank row is skipped. */
    @Test
    void opensASubmittedSchemeWithItsObjectsCheckedAndLocked() {
        scheme(",A,", "B", ORG, "1.001", 1, USER, "1.002", 2, null, "", 0);
        FormView view = open(SCHEME);

        assertEquals("全部[基础[Org User Dept] 总账[Voucher]]", tree(view));
        assertEquals(Set.of(String.valueOf(ORG), String.valueOf(USER)), checked(view));
        assertEquals(List.of(), Host.notices(view, "confirm"));
        assertThrows(IllegalStateException.class, () -> Host.treeNodeCheck(view, "treeviewap", String.valueOf(DEPT), true));
    }

    /** On opening, changed default numbers are offered for update, and objects that lost the model for removal. */
    @Test
    void openingOffersToMendTheScheme() {
        scheme(",A,", "A", ORG, "1.001", 1, USER, "1.002", 2);
        DynamicObject module = TestData.load("dmw_module_eas", M1);
        module.set("sortnum", 3);
        save(module);
        FormView view = open(SCHEME);
        assertEquals(List.of("检测到默认顺序号有变，是否更新现有默认顺序号"), Host.notices(view, "confirm"));
        Host.answer(view, MessageBoxResult.Yes);
        assertEquals(List.of("Org 3.001/1", "User 3.002/2"), rows(view));
        assertEquals("3.001", TestData.load("dmw_scheme_eas", SCHEME).getDynamicObjectCollection("treeentryentity").get(0)
                .getString("sortnumdefault"));

        DynamicObject org = TestData.load("dmw_migration_object_eas", ORG);
        org.set("issupportinit", false);
        save(org);
        FormView again = open(SCHEME);
        assertEquals(List.of("Org迁移对象已不支持初始化模型。当前迁移方案已出现异常，将无法修改和执行迁移，请确认是否移除异常迁移对象。"),
                Host.notices(again, "confirm"));
        Host.answer(again, MessageBoxResult.Yes);
        assertEquals(List.of("User 3.002/2"), rows(again));
        assertEquals(1, TestData.load("dmw_scheme_eas", SCHEME).getDynamicObjectCollection("treeentryentity").size());
    }

    /** Switching to both models asks first, then clears the rows, keeps only objects of both models and shows all columns. */
    @Test
    void switchingTheModelClearsTheRowsAfterTheConfirm() {
        scheme(",A,", "A", ORG, "1.001", 1, DEPT, "1.003", 2);
        FormView view = open(SCHEME);
        assertEquals(Boolean.FALSE, view.ui("allscheme").get("visible"));

        Host.setValue(view, "migrationmodel", ",A,B,");
        assertEquals(List.of("切换迁移模式将清空迁移对象分录，请确认。"), Host.notices(view, "confirm"));
        Host.answer(view, MessageBoxResult.Yes);

        assertEquals(List.of(), rows(view));
        assertEquals("全部[基础[Org User] 总账[Voucher]]", tree(view));
        assertEquals(List.of(true, true), List.of(view.ui("allscheme").get("visible"), view.ui("initscheme").get("visible")));
    }

    /** Checking an object that relies on another offers to add both; "确定" adds both rows with their default numbers. */
    @Test
    void checkingADependantObjectAddsItsDependencyToo() {
        FormView view = open(null);
        Host.setValue(view, "migrationmodel", ",A,");
        Host.treeNodeCheck(view, "treeviewap", String.valueOf(USER), true);
        assertEquals(List.of("选择User对象依赖Org对象，\n请确认是否一起添加到方案。"), Host.notices(view, "confirm"));
        Host.answer(view, MessageBoxResult.Yes);

        assertEquals(List.of("Org 1.001/0", "User 1.002/0"), rows(view));
        assertEquals(Set.of(String.valueOf(ORG), String.valueOf(USER)), checked(view));

        Host.treeNodeCheck(view, "treeviewap", String.valueOf(VOUCHER), true);
        assertEquals(List.of("Voucher 2.001/0", "Org 1.001/0", "User 1.002/0"), rows(view));
    }

    /** Objects that rely on each other in a ring are offered once each when an object relying on them is checked. */
    @Test
    void checkingAnObjectOffersDependenciesInARingOnce() {
        DynamicObject org = TestData.load("dmw_migration_object_eas", ORG);
        org.getDynamicObjectCollection("easobjectrelys").addNew().set("fbasedataid", USER);
        save(org);
        DynamicObject voucher = TestData.load("dmw_migration_object_eas", VOUCHER);
        voucher.getDynamicObjectCollection("easobjectrelys").addNew().set("fbasedataid", ORG);
        save(voucher);
        FormView view = open(null);
        Host.setValue(view, "migrationmodel", ",A,");

        Host.treeNodeCheck(view, "treeviewap", String.valueOf(VOUCHER), true);
        assertEquals(List.of("选择Voucher对象依赖Org，User对象，\n请确认是否一起添加到方案。"), Host.notices(view, "confirm"));
    }

    /** A node checked while a filled row is followed by a blank one gets a row of its own; the others stay. */
    @Test
    void checkingANodeBesideABlankRowAddsItsOwnRow() {
        scheme(",A,", "A", ORG, "1.001", 1, null, "", 0);
        FormView view = open(SCHEME);

        Host.treeNodeCheck(view, "treeviewap", String.valueOf(VOUCHER), true);
        assertEquals(List.of("Voucher 2.001/0", "Org 1.001/1", " /0"), rows(view));
    }

    /** Number rows from the default numbers, order them by execution number, make one number unique. */
    @Test
    void numbersAndOrdersTheRows() {
        scheme(",A,", "A", USER, "1.002", 0, ORG, "1.001", 0, VOUCHER, "2.001", 0);
        FormView view = open(SCHEME);
        Host.itemClick(view, "bar_sortbydefault", "sortbydefault");
        assertEquals(List.of("Org 1.001/1", "User 1.002/2", "Voucher 2.001/3"), rows(view));

        Host.setValue(view, "sortnumexec", 3, 0);
        Host.setValue(view, "sortnumexec", 1, 2);
        Host.itemClick(view, "bar_sortbysequence", "sortbysequence");
        assertEquals(List.of("Voucher 2.001/1", "User 1.002/2", "Org 1.001/3"), rows(view));

        Host.itemClick(view, "bar_sortbydefault", "sortbydefault");
        assertEquals(List.of("已有执行顺序号将被刷新，是否继续执行？"), Host.notices(view, "confirm"));
        Host.answer(view, MessageBoxResult.Yes);
        assertEquals(List.of("Org 1.001/1", "User 1.002/2", "Voucher 2.001/3"), rows(view));

        Host.itemClick(view, "bar_updatesequence", "updatesequence");
        assertEquals(List.of("请先选择行"), Host.notices(view, "tip"));
        Host.setValue(view, "sortnumexec", 1, 1);
        Host.selectRows(view, "treeentryentity", 1);
        Host.itemClick(view, "bar_updatesequence", "updatesequence");
        assertEquals(List.of("Org 1.001/2", "User 1.002/1", "Voucher 2.001/4"), rows(view));
    }

    /** Enter in the search box focuses the first node that matches, Enter again the next; no match leaves a tip. */
    @Test
    void searchesTheTree() {
        FormView view = open(null);
        Host.setValue(view, "migrationmodel", ",A,");
        Host.search(view, "e");
        assertEquals(String.valueOf(USER), view.ui("treeviewap").get("focus"));
        Host.search(view, "e");
        assertEquals(String.valueOf(DEPT), view.ui("treeviewap").get("focus"));
        Host.search(view, "xyz");
        assertEquals(List.of("已完成搜索，没有找到搜索项。"), Host.notices(view, "tip"));
    }

    /** A scheme without objects is not saved; a submit with a dependency ordered after its dependant warns and goes on. */
    @Test
    void saveAndSubmitChecks() {
        FormView blank = open(null);
        Host.setValue(blank, "migrationmodel", ",A,");
        Host.itemClick(blank, "bar_save", "save");
        assertEquals(List.of("一个方案必须有至少一个迁移对象。"), Host.notices(blank, "error"));

        scheme(",A,", "A", ORG, "1.001", 2, USER, "1.002", 1);
        FormView view = open(SCHEME);
        Host.itemClick(view, "bar_submit", "submit");
        assertEquals(List.of("请注意！依赖迁移对象执行顺序在后，可能导致迁移失败\n迁移对象【User】的依赖迁移对象【Org】执行迁移排序在后\n"),
                Host.notices(view, "warning"));
        assertEquals("B", TestData.load("dmw_scheme_eas", SCHEME).getString("status"));
        assertThrows(IllegalStateException.class, () -> Host.treeNodeCheck(view, "treeviewap", String.valueOf(DEPT), true));
    }
}
