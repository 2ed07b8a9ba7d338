// Stand-in internal: the README's start example, which does the host's part for one job; not the platform itself.
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Deploys the metadata (the tables are made from it), puts in a small EAS source and the app's preset data,
 * then plays a user: the migration project list, a new project through the guide (model, base info with a
 * link that connects, scheme, save), its checks (the background task runs, the progress bars poll), and
 * prints what the guide and the list show.
 */
public final class Start {

    private static final long USER = 5_000_000_001L;
    private static final long SCHEME = 5_000_005_001L;

    private Start() {
    }

    public static void main(String[] args) throws SQLException {
        Logger.getLogger("").setLevel(Level.WARNING);
        Platform.reset();
        presetData();
        Session.login(USER, 0L);

        ListView list = Host.openList("dmw_project_eas");
        Host.itemClick(list, "tblnew", null);
        FormView guide = Host.child(list);
        Host.click(guide, "reinitializecard");
        Host.setValue(guide, "projectname", "演示项目");
        Host.setValue(guide, "dblink", 5_000_001_001L);
        Host.setValue(guide, "confirmxhbackup", true);
        Host.setValue(guide, "migrateillustrate", true);
        Host.click(guide, "btnnext");
        Host.pick(Host.f7(guide, "migratescheme"), SCHEME);
        Host.click(guide, "btnnext");
        Host.answer(guide, MessageBoxResult.Yes);
        Host.click(guide, "startcheck");
        Host.tick(guide);
        Host.print(guide, System.out);

        Host.itemClick(list, "tblrefresh", "refresh");
        Host.print(list, System.out);
    }

    private static void presetData() throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:EAS01;DB_CLOSE_DELAY=-1;MODE=MSSQLServer");
             Statement st = c.createStatement()) {
            st.execute("create table T_BD_MeasureUnit (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80))");
            st.execute("insert into T_BD_MeasureUnit values ('u1', 'KG', '千克'), ('u2', 'PCS', '件')");
        }
        save("bos_user", USER, "number", "demo", "name", "演示用户");
        save("isc_database_link", 5_000_001_001L, "number", "EAS01", "name", "EAS", "state", "S");
        save("dmw_module_eas", 5_000_002_001L, "number", "fi", "name", "财务", "type", "A", "enable", true);
        save("dmw_module_eas", 5_000_002_002L, "number", "gl", "name", "总账", "type", "B", "parent", 5_000_002_001L,
                "enable", true, "issupportinit", true);
        save("isc_data_copy_trigger", 5_000_004_001L, "number", "TRG01", "name", "计量单位", "enable", true);
        save("dmw_migration_object_eas", 5_000_003_001L, "number", "unit", "name", "计量单位", "group", 5_000_002_002L,
                "initintegrattype", "isc_data_copy_trigger", "initschemeid", 5_000_004_001L);
        DynamicObject scheme = save("dmw_scheme_eas", SCHEME, "number", "S-A", "name", "初始化方案", "migrationmodel", "A");
        scheme.getDynamicObjectCollection("treeentryentity").addNew().set("migrateobject", 5_000_003_001L);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        save("dmw_checkitem_eas", 5_000_006_001L, "number", "CHK01", "name", "计量单位重复检查", "enable", true,
                "migrationobject", 5_000_003_001L, "callmethod", "A",
                "plugin", "kd.imsc.dmw.engine.eas.core.ext.checkitems.base.MeaUnitDuplCheckPlugin");
    }

    private static DynamicObject save(String entity, long id, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }
}
