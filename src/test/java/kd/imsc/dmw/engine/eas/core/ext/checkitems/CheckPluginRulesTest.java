/*
 * Runs four EAS check plugins against a fresh in-memory source database, linked through a saved
 * isc_database_link record. Each test checks the status a plugin returns (A when the check passes,
 * B when it fails), together with its message, the EAS ids listed per fault, and the parameters it
 * hands on. Every test builds its own EAS tables and platform records before calling doExecute on
 * a plugin.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems;

import static kd.imsc.dmw.TestData.eas;
import static kd.imsc.dmw.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imsc.dmw.TestData;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.AdminOrgCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.BosOrgIscScheCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.UserPositionDuplCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl.MainAccountBookCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import standin.Platform;

class CheckPluginRulesTest {

    /**
     * FID of the EAS root base-unit row inserted in the org scheme test.
     */
    private static final String ROOT = "'00000000-0000-0000-0000-000000000000CCE7AED4'";

    private final CheckItemPluginParam param = new CheckItemPluginParam();

    @BeforeEach
    void link() {
        // The link number RULES also names the H2 database that TestData.eas opens. That database
        // outlives connections, so dropping all objects gives each test empty EAS tables.
        save("isc_database_link", 3_000_000_001L, "number", "RULES");
        param.setDbLinkId(3_000_000_001L);
        eas("RULES", "drop all objects");
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    @Test
    void rootChecksFailWhenEasHasNoRoot() {
        // Both EAS tables exist but stay empty, so EAS has no root admin org and no main account
        // scheme, while the platform side holds an admin org and an account book type.
        eas("RULES",
            "create table T_ORG_Admin (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80))",
            "create table T_BKS_AcountScheme (FID varchar(44), FNUMBER varchar(80), FISMASTER int)");
        save("bos_adminorg", 3_000_100_000L, "number", "HQ", "name", "总部");
        save("bd_accountbookstype", 3_000_000_401L, "number", "ZB01", "accounttype", "1");

        CheckItemLog adminOrg = new AdminOrgCheckPlugin().doExecute(param);
        CheckItemLog mainBook = new MainAccountBookCheckPlugin().doExecute(param);

        assertEquals("B", adminOrg.getStatus());
        assertEquals("EAS根组织为空，找不到对应根组织", adminOrg.getValidateInfo());
        assertEquals("B", mainBook.getStatus());
        assertTrue(mainBook.getValidateInfo().endsWith("EAS系统中不存在或存在多个主账簿。"));
    }

    @Test
    void positionCheckPassesCleanDataAndNamesEachFault() {
        eas("RULES",
            "create table T_ORG_POSITIONMEMBER (FPERSONID varchar(44), FPOSITIONID varchar(44), FISPRIMARY char(1))",
            "insert into T_ORG_POSITIONMEMBER values ('p1', 'pos1', '1'), ('p2', 'pos2', '1')");

        assertEquals("A", new UserPositionDuplCheckPlugin().doExecute(param).getStatus());

        // p1 gains a second, non-primary row and p3 has only a non-primary row. p2 stays unique,
        // so only p1 and p3 are reported, each under its own fault message.
        eas("RULES", "insert into T_ORG_POSITIONMEMBER values ('p1', 'pos1', '0'), ('p3', 'pos3', '0')");
        CheckItemLog log = new UserPositionDuplCheckPlugin().doExecute(param);

        assertEquals("B", log.getStatus());
        Map<String, List<Object>> expected = new HashMap<>();
        expected.put("EAS系统中职员存在重复职位", Collections.singletonList("p1"));
        expected.put("EAS系统中职员无主职位", Collections.singletonList("p3"));
        assertEquals(expected, log.getErrorEasIds());
    }

    @Test
    void orgSchemeCheckHandsOnTheRoleThatIsMissing() {
        // The EAS root is marked as a company unit while platform org 01 has fisaccounting false;
        // the isc_data_copy scheme ORG_FIN filters FLONGNUMBER on 01.
        eas("RULES",
            "create table T_ORG_BASEUNIT (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80), FISCOMPANYORGUNIT char(1))",
            "insert into T_ORG_BASEUNIT values (" + ROOT + ", '01', '集团', '1')");
        save("bos_org", 3_000_100_000L, "number", "01", "name", "集团", "fisaccounting", false);
        DynamicObject scheme = TestData.create("isc_data_copy", 665_859_879_604_538_368L, "number", "ORG_FIN");
        DynamicObject filter = scheme.getDynamicObjectCollection("filter_entries").addNew();
        filter.set("filter_column", "FLONGNUMBER");
        filter.set("filter_value_fixed", "01");
        save(scheme);

        CheckItemLog log = new BosOrgIscScheCheckPlugin().doExecute(param);

        assertEquals("B", log.getStatus());
        assertTrue(log.getValidateInfo().startsWith("EAS系统根节点存在财务组织职能类型"));
        // The plugin passes on the name of the missing role property and the root number for the
        // next step.
        assertEquals("fisaccounting", log.getParamMap().get("missRoleType"));
        assertEquals("01", log.getParamMap().get("rootNum"));
    }
}
