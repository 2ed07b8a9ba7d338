/*
 * Builds an EAS query for given rows of a migration object and runs it through IscServiceImpl. The
 * table name comes from the object's EAS metadata schema, and the SQL from that table name and a
 * list of FIDs. The rows come back as maps keyed by lower-case column names.
 */
package kd.imsc.dmw.helper;

import static kd.imsc.dmw.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.imsc.dmw.TestData;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import standin.Platform;

class CheckItemHelperTest {

    @AfterEach
    void reset() {
        Platform.reset();
    }

    @Test
    void handFixQueryGivesBackTheFailingEasRows() {
        // Row a'3 has a quote in its id and a null number. Finding it shows the quote survives
        // buildEASSql and that a row with a null number is still returned.
        TestData.eas("HANDFIX",
            "create table T_BD_MeasureUnit (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80))",
            "insert into T_BD_MeasureUnit values ('a1', 'PCS', '件'), ('a2', 'KG', '千克'), ('a''3', null, '箱')");
        save("isc_database_link", 3_000_000_001L, "number", "HANDFIX");
        save("isc_metadata_schema", 3_000_400_001L, "number", "measureunit", "table_name", "T_BD_MeasureUnit");
        // easobjectid holds two ids joined by a semicolon. Only 3000400001 is saved as a metadata
        // schema, and its table_name is what getEasTableName is expected to return.
        save("dmw_migration_object_eas", 3_000_000_601L, "number", "OBJ1", "easobjectid", "3000400001;3000400002");

        String table = CheckItemHelper.getEasTableName(TestData.load("dmw_migration_object_eas", 3_000_000_601L));
        String sql = CheckItemHelper.buildEASSql(table, Arrays.asList("a1", "a'3"));
        List<Object> rows = new IscServiceImpl(3_000_000_001L).pageQuery(sql, false);

        assertEquals("T_BD_MeasureUnit", table);
        List<Object> found = new ArrayList<>();
        for (Object row : rows) {
            found.add(((Map<?, ?>) row).get("fid") + "/" + ((Map<?, ?>) row).get("fnumber"));
        }
        // a2 is not in the id list and is absent. The null number shows as the text null once
        // concatenated, and the rows are compared in the order pageQuery returns them.
        assertEquals(Arrays.asList("a'3/null", "a1/PCS"), found);
    }
}
