package kd.imsc.dmw.plugin.formplugin.multiimport.scheme;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.imsc.dmw.TestData;
import standin.Host;

/**
 * Users, the import target of measure units, uploaded templates and saved schemes for the scheme tests.
 */
public final class SchemeFixture {

    public static final long USER = 5_000_010_001L;
    public static final long OTHER = 5_000_010_002L;
    public static final long TARGET = 5_000_010_101L;

    private SchemeFixture() {
    }

    public static void create() {
        TestData.save("bos_user", USER, "number", "zhang", "name", "张三");
        TestData.save("bos_user", OTHER, "number", "li", "name", "李四");
        TestData.save("dmw_importtarget", TARGET, "number", "T01", "name", "计量单位", "target_formid", "bd_measureunits",
                "importcode", "00.01", "importway", "new", "order", 1, "cloud", "bos", "checkgroup", "0");
    }

    /** An .xlsx whose sheets each hold a header row (sheet name, then its column names). */
    public static byte[] xlsx(String[]... sheets) {
        String[][] heads = new String[sheets.length][];
        for (int i = 0; i < sheets.length; i++) {
            heads[i] = new String[] {sheets[i][0], String.join("|", Arrays.copyOfRange(sheets[i], 1, sheets[i].length))};
        }
        return TestData.xlsx(heads);
    }

    /** From the list: a new scheme in the guide, a template with the columns, the measure-unit target, its sheet chosen. */
    public static FormView guide(ListView list, String number, String... columns) {
        Host.itemClick(list, "newone", "newone");
        FormView guide = Host.child(list);
        String[] sheet = new String[columns.length + 1];
        sheet[0] = "单位";
        System.arraycopy(columns, 0, sheet, 1, columns.length);
        Host.upload(guide, "scheme_attachment", "tpl.xlsx", xlsx(sheet));
        Host.setValue(guide, "billno", number);
        Host.setValue(guide, "billname", number + "方案");
        Host.pick(Host.f7(guide, "targetobjs"), TARGET);
        Host.setValue(mapping(guide), "mul_template_sheet_combo", "单位");
        return guide;
    }

    /** The field-mapping page the guide shows for the target. */
    public static FormView mapping(FormView guide) {
        for (FormView child : guide.children()) {
            if (!child.isClosed() && "dmw_schemefieldmapping".equals(child.getEntityId())) {
                return child;
            }
        }
        return null;
    }

    public static DynamicObject scheme(String number) {
        DynamicObject[] found = kd.bos.servicehelper.BusinessDataServiceHelper.load("dmw_impscheme", "id",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", number)});
        return found.length == 0 ? null : TestData.load("dmw_impscheme", (Long) found[0].getPkValue());
    }

    /** A scheme saved through the guide from a template with the columns 编码 and 名称. */
    public static DynamicObject saved(String number) {
        ListView list = Host.openList("dmw_impscheme");
        Host.click(guide(list, number, "编码", "名称"), "btnsave");
        return scheme(number);
    }

    /** The zip with one entry's content replaced. */
    public static byte[] replaceEntry(byte[] zip, String name, byte[] content) {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                    out.putNextEntry(new ZipEntry(e.getName()));
                    out.write(name.equals(e.getName()) ? content : in.readAllBytes());
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
