/*
 * Runs the financial-org integration repair plugin twice against one saved scheme row. The first
 * run has an empty EAS org table and must fail with a message. The second run comes after a root
 * org row is inserted and must rewrite the scheme's root criterion and parent field.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.imsc.dmw.TestData;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;
import standin.Platform;

class AbstractOrgIntegratgedRepairPluginTest {

    @AfterEach
    void reset() {
        Platform.reset();
    }

    @Test
    void schemeIsPointedAtTheEasRootOrTheRepairSaysWhyNot() {
        // The table starts empty, so the first repair finds no root org and answers with the
        // query-failure detail.
        TestData.eas("INTEGRATED",
            "create table T_ORG_BaseUnit (FID varchar(44), FNUMBER varchar(80))");
        TestData.save("isc_database_link", 3_000_000_001L, "number", "INTEGRATED");
        TestData.save("isc_data_copy", 665_859_879_604_538_368L, "number", "ORG_FIN", "parent_field", "parentorg",
            "default_root_parent", "100000", "root_node_creteria", "");
        RepairPluginParam param = new RepairPluginParam();
        param.setDbLinkId(3_000_000_001L);

        RepairResponse noRoot = new FinancialOrgIntegratgedRepairPlugin().doExecute(param);

        assertEquals("B", noRoot.getStauts());
        assertEquals("EAS根组织查询失败", noRoot.getDetail());

        // The inserted row has number 01, which the second repair writes into root_node_creteria
        // as number=01.
        TestData.eas("INTEGRATED", "insert into T_ORG_BaseUnit values ('00000000-0000-0000-0000-000000000000CCE7AED4', '01')");
        RepairResponse repaired = new FinancialOrgIntegratgedRepairPlugin().doExecute(param);

        assertEquals("A", repaired.getStauts());
        assertEquals("number=01", TestData.load("isc_data_copy", 665_859_879_604_538_368L).getString("root_node_creteria"));
        // parent_field was saved above as parentorg and reads back as parent after the repair.
        assertEquals("parent", TestData.load("isc_data_copy", 665_859_879_604_538_368L).getString("parent_field"));
    }
}
