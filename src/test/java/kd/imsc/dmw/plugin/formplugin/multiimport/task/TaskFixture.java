package kd.imsc.dmw.plugin.formplugin.multiimport.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.imsc.dmw.TestData;
import kd.imsc.dmw.plugin.formplugin.multiimport.scheme.SchemeFixture;
import standin.Host;

/**
 * A scheme with two targets (measure units from sheet 单位, settlement types from sheet 结算方式), its data files and tasks.
 */
public final class TaskFixture {

    public static final long TARGET2 = 5_000_011_101L;
    public static final long SCHEME = 5_000_011_201L;

    private TaskFixture() {
    }

    /** The users, both targets and the scheme, whose settlement row comes first. */
    public static void create() {
        SchemeFixture.create();
        TestData.save("dmw_importtarget", TARGET2, "number", "T02", "name", "结算方式", "target_formid", "bd_settlementtype",
                "importcode", "00.02", "importway", "new", "order", 2, "cloud", "bos", "checkgroup", "0");
        DynamicObject scheme = TestData.create("dmw_impscheme", SCHEME, "number", "S001", "name", "期初方案", "enable", "1",
                "creator", SchemeFixture.USER, "modelinfo_tag", "{\"sheetNameList\":[\"单位\",\"结算方式\"],\"sheetTemplateMap\":{"
                        + "\"单位\":[" + column("单位", 1, 0, "A", "编码") + "," + column("单位", 1, 1, "B", "名称") + "],"
                        + "\"结算方式\":[" + column("结算方式", 2, 0, "A", "代码") + "," + column("结算方式", 2, 1, "B", "名字") + "]}}");
        entry(scheme, TARGET2, "结算方式", "代码", "名字");
        entry(scheme, SchemeFixture.TARGET, "单位", "编码", "名称");
        // the settlement type's name by a formula alone
        DynamicObject name = scheme.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").get(1);
        name.set("textfield", null);
        name.set("formula_tag", "{\"expression\":\"S2.B&S2.A\"}");
        TestData.save(scheme);
    }

    private static String column(String sheet, int index, int column, String letter, String value) {
        return String.format("{\"column\":%d,\"columnLetter\":\"%s\",\"row\":0,\"sheetName\":\"%s\",\"sheetNumber\":\"S%d\",\"value\":\"%s\"}",
                column, letter, sheet, index, value);
    }

    private static void entry(DynamicObject scheme, long target, String sheet, String numberColumn, String nameColumn) {
        DynamicObject entry = scheme.getDynamicObjectCollection("entryentity").addNew();
        entry.set("billentity", target);
        entry.set("sourcesheet", sheet);
        entry.set("importtype", "new");
        DynamicObjectCollection fields = entry.getDynamicObjectCollection("subentryentity");
        for (String[] f : new String[][] {{"number", "编码", numberColumn}, {"name", "名称", nameColumn}}) {
            DynamicObject row = fields.addNew();
            row.set("stdpartname", "基本信息");
            row.set("fieldnumber", f[0]);
            row.set("fieldname", f[1]);
            row.set("mustinput", "1");
            row.set("textfield", f[2]);
            row.set("selectvalue", "A");
        }
    }

    public static byte[] unitsAndSettlements() {
        return TestData.xlsx(new String[] {"单位", "编码|名称", "KG|千克", "M|米"}, new String[] {"结算方式", "代码|名字", "JS01|现金"});
    }

    /** From the scheme list: a new task of the scheme, with the data file (if any) on it, saved. */
    public static FormView task(String fileName, byte[] content) {
        ListView list = Host.openList("dmw_impscheme");
        Host.select(list, SCHEME);
        Host.itemClick(list, "createtask", "createtask");
        FormView task = Host.child(list);
        if (content != null) {
            Host.upload(task, "attachmentpanelap", fileName, content);
        }
        Host.itemClick(task, "save", "save");
        return task;
    }

    /** Executes the task and polls its progress page until the import has run. */
    public static FormView executed(FormView task) {
        FormView progress = execute(task);
        Host.tick(progress);
        Host.tick(progress);
        return progress;
    }

    /** Executes the task; the progress page it opens. */
    public static FormView execute(FormView task) {
        Host.itemClick(task, "exectask", "exectask");
        return Host.child(task);
    }
}
