/*
 * Builds the shared data for the data-collection tests. create saves users, orgs, the measure-unit
 * entity with its template, and an import scheme. It then logs in as admin and fills and saves a
 * project through its bill form, so the form's own save logic runs. After that it stores the
 * project and row ids in static fields and adds two collect rows to the first row's detail. The
 * other helpers open a detail page, set the project status and build an upload file.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.imsc.dmw.TestData;
import standin.Host;
import standin.Session;

/**
 * Users, orgs, the collected entity (measure units) with its template, a scheme, and a project made in its form (so in
 * progress) whose first row (a data template row) has collect rows (org A, R1, pending) and (org B, R2, pending).
 */
final class CollectFixture {

    static final long ADMIN = 5_000_020_001L;
    static final long R1 = 5_000_020_002L;
    static final long R2 = 5_000_020_003L;
    static final long R3 = 5_000_020_004L;
    static final long ORG_A = 5_000_020_101L;
    static final long ORG_B = 5_000_020_102L;
    static final long UNITS = 5_000_020_201L;
    static final long TEMPLATE = 5_000_020_202L;
    static final long SCHEME = 5_000_020_203L;
    /**
     * PROJECT, D1 and D2 are filled by create from the saved form, so they hold valid ids only
     * after create has run.
     */
    static long PROJECT;
    static long D1;
    static long D2;
    static final long C1 = 5_000_020_321L;
    static final long C2 = 5_000_020_322L;

    private CollectFixture() {
    }

    static void create() {
        TestData.save("bos_user", ADMIN, "number", "admin", "name", "管理员", "enable", true);
        TestData.save("bos_user", R1, "number", "r1", "name", "提报人一", "enable", true);
        TestData.save("bos_user", R2, "number", "r2", "name", "提报人二", "enable", true);
        TestData.save("bos_user", R3, "number", "r3", "name", "提报人三", "enable", true);
        TestData.save("bos_org", ORG_A, "number", "A", "name", "组织A", "enable", true);
        TestData.save("bos_org", ORG_B, "number", "B", "name", "组织B", "enable", true);
        TestData.save("bos_entitymeta", UNITS, "number", "bd_measureunits", "name", "计量单位");
        TestData.save("bos_importtemplate", TEMPLATE, "number", "TPL01", "name", "计量单位模板", "bizobject", UNITS);
        TestData.save("dmw_impscheme", SCHEME, "number", "S01", "name", "Scheme One", "enable", "1");
        // The project is made as admin in org A through the form, not by saving rows directly.
        Session.login(ADMIN, ORG_A);
        BillShowParameter p = new BillShowParameter();
        p.setFormId("dmw_project_all");
        FormView project = Host.open(p);
        Host.setValue(project, "number", "P001");
        Host.setValue(project, "name", "期初收集");
        Host.addRow(project, "entryentity");
        // Row 0 is datatype 1 with object, template and description. Row 1 is datatype 2 with only
        // the import scheme.
        Host.setValue(project, "datatype", "1", 0);
        Host.setValue(project, "dataobjid", UNITS, 0);
        Host.setValue(project, "datatemplateid", TEMPLATE, 0);
        Host.setValue(project, "datadescription", "期初计量单位", 0);
        Host.addRow(project, "entryentity");
        Host.setValue(project, "datatype", "2", 1);
        Host.setValue(project, "impscheme", SCHEME, 1);
        // The save click assigns the project and row ids that are read back below.
        Host.itemClick(project, "save", "save");
        PROJECT = (Long) project.getModel().getDataEntity().getPkValue();
        // Row ids double as dmw_projectdetail ids, since the detail for D1 is loaded by that same
        // id.
        D1 = (Long) project.getModel().getEntryRowEntity("entryentity", 0).getPkValue();
        D2 = (Long) project.getModel().getEntryRowEntity("entryentity", 1).getPkValue();
        DynamicObject detail = TestData.load("dmw_projectdetail", D1);
        // Both collect rows are added to the loaded detail and stored by the single save that
        // follows.
        collect(detail, C1, ORG_A, R1, "1");
        collect(detail, C2, ORG_B, R2, "1");
        TestData.save(detail);
    }

    /**
     * Adds one collect row with a fixed id to the detail without saving it; the caller saves the
     * detail.
     */
    static void collect(DynamicObject detail, long id, long org, long user, String status) {
        DynamicObject row = detail.getDynamicObjectCollection("collectresultentry").addNew();
        row.set("id", id);
        row.set("reportorgid", org);
        row.set("reportorid", user);
        row.set("reportstatus", status);
    }

    /** The detail page of a project row. */
    static FormView detail(long id) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("dmw_projectdetail");
        p.setPkId(id);
        p.setStatus(OperationStatus.EDIT);
        return Host.open(p);
    }

    static void projectStatus(String status) {
        // Loads the project, sets projectstatus and saves it without going through the form.
        DynamicObject project = TestData.load("dmw_project_all", PROJECT);
        project.set("projectstatus", status);
        TestData.save(project);
    }

    /** A file in the standard template's layout for measure units: parts, options, keys, names, then the rows. */
    static byte[] unitsFile(String entity, String[]... rows) {
        // The five header lines are followed by one line per row with its cells joined by a bar.
        // For example, unitsFile("bd_measureunits", new String[] {"PCS", "件"}) ends with the line
        // PCS|件.
        List<String> sheet = new ArrayList<>(List.of("计量单位", "计量单位 # " + entity, "#SetNULL", "number|name", "*编码|名称"));
        for (String[] cells : rows) {
            sheet.add(String.join("|", cells));
        }
        return TestData.xlsx(sheet.toArray(new String[0]));
    }
}
