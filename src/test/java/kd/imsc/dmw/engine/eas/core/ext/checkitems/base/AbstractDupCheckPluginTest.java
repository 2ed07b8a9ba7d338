/*
 * Runs the measure-unit duplicate check plugin against an EAS table of 1500 rows and checks the
 * log it returns. One row has no number, one number repeats in a row past the first 1000, and one
 * number is already held by a saved measure unit. The test shows that rows beyond the first page
 * are checked too. It also shows that each problem is logged under its own message with the
 * offending EAS id.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.imsc.dmw.TestData;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import standin.Platform;

class AbstractDupCheckPluginTest {

    @AfterEach
    void reset() {
        Platform.reset();
    }

    @Test
    void everyPageOfEasRowsIsCheckedForEmptyAndDuplicateNumbers() {
        // The select over system_range(1, 1500) gives ids a0001 to a1500 and numbers N0001 to
        // N1500. Row a0005 keeps N0005, so giving a1200 the number N0005 makes the later row the
        // repeat.
        TestData.eas("DUPLICATES",
            "create table T_BD_MeasureUnit (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80))",
            "insert into T_BD_MeasureUnit select concat('a', lpad(x, 4, '0')), concat('N', lpad(x, 4, '0')), concat('M', lpad(x, 4, '0'))"
                + " from system_range(1, 1500)",
            "update T_BD_MeasureUnit set FNUMBER = null where FID = 'a0007'",
            "update T_BD_MeasureUnit set FNUMBER = 'PCS' where FID = 'a0010'",
            // on the second page of 1000 rows
            "update T_BD_MeasureUnit set FNUMBER = 'N0005' where FID = 'a1200'");
        TestData.save("isc_database_link", 3_000_000_001L, "number", "DUPLICATES");
        // This saved unit has number PCS, the same as EAS row a0010. Its id, as a string, is what
        // getXhNoPassIds is expected to report.
        TestData.save("bd_measureunits", 3_000_001_001L, "number", "PCS", "name", "个");
        CheckItemPluginParam param = new CheckItemPluginParam();
        param.setDbLinkId(3_000_000_001L);

        CheckItemLog log = new MeaUnitDuplCheckPlugin().doExecute(param);

        // The check found errors, so the expected status is B.
        assertEquals("B", log.getStatus());
        Map<String, List<Object>> expected = new HashMap<>();
        expected.put("EAS系统中计量单位编码为空。", Collections.singletonList("a0007"));
        expected.put("EAS系统中计量单位编码重复。", Collections.singletonList("a1200"));
        // the number that the target system already holds
        String duplicate = log.getErrorEasIds().keySet().stream().filter(k -> k.endsWith("系统数据重复。")).findFirst().orElse("");
        expected.put(duplicate, Collections.singletonList("a0010"));
        assertEquals(expected, log.getErrorEasIds());
        assertEquals(Collections.singletonList("3000001001"), log.getXhNoPassIds());
    }
}
