/*
 * Fetches EAS organisations and dimensions into their lists through an obtain dialog that reads
 * the EAS database of an integration link. data() builds the guide data with link number OBTAIN
 * and logs in. Each test creates the EAS tables it needs with TestData.eas under that number, and
 * reset() drops them. The dialog locks while fetching (lockmark), reports progress over Host.tick
 * calls, and unlocks when it ends or fails.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.imsc.dmw.TestData;
import standin.Host;
import standin.Platform;
import standin.Session;

/**
 * EAS organisations and dimensions fetched into their lists through the obtain dialog.
 */
class EasObtainEditPluginTest {

    @BeforeEach
    void data() {
        // The link number OBTAIN also names the EAS database that TestData.eas("OBTAIN", ...)
        // writes to.
        EasGuideData.create("OBTAIN");
        Session.login(EasGuideData.USER, 0L);
    }

    @AfterEach
    void reset() {
        // Dropping every EAS object keeps one test's tables from being seen by the next.
        TestData.eas("OBTAIN", "drop all objects");
        Platform.reset();
    }

    /** The link is required; the organisations land in the list (the query selects no short name); then the dimensions of both tables. */
    @Test
    void fetchesEasOrganisationsAndDimensions() {
        // Org a2 is a union (FISUNION 1) and has no admin row; a1 has layer type Company.
        // Dimensions come from two tables.
        TestData.eas("OBTAIN",
            "create table T_ORG_BASEUNIT (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80), FISUNION char(1))",
            "insert into T_ORG_BASEUNIT values ('a1', '01', 'HQ', '0'), ('a2', '02', 'Union', '1')",
            "create table T_Org_Admin (FID varchar(44), FLAYERTYPEID varchar(44))",
            "insert into T_Org_Admin values ('a1', 't1')",
            "create table T_ORG_LAYERTYPE (FID varchar(44), FNAME_L2 varchar(80))",
            "insert into T_ORG_LAYERTYPE values ('t1', 'Company')",
            "create table T_BD_ASSTACTTYPE (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80))",
            "insert into T_BD_ASSTACTTYPE values ('d1', 'C01', '客户'), ('d2', 'S01', '供应商')",
            "create table T_GL_ASSISTCUSTOMIZEDTYPE (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80))",
            "insert into T_GL_ASSISTCUSTOMIZEDTYPE values ('g1', 'Z01', '自定义')");
        ListView orgs = Host.openList("dmw_eas_org");
        Host.itemClick(orgs, "obtaineasorg", null);
        FormView dialog = Host.child(orgs);
        Host.click(dialog, "btnok");
        // Confirming with no link is refused with an error asking for the integration link first.
        assertEquals(List.of("请先输入集成连接配置。"), Host.notices(dialog, "error"));

        Host.setValue(dialog, "dblink", EasGuideData.LINK);
        Host.click(dialog, "btnok");
        // lockmark is true while the fetch runs; the failing test shows it turning false when the
        // fetch ends.
        assertTrue((Boolean) dialog.getModel().getValue("lockmark"));
        Host.tick(dialog);
        Host.tick(dialog);
        // After two ticks the title reads finished, the bar reaches 100 and a save-succeeded
        // notice appears.
        assertEquals(List.of("已完成获取", 100, List.of("保存成功。")), List.of(dialog.getModel().getValue("progresstitle"),
                dialog.ui("progressbarap").get("percent"), Host.notices(dialog, "success")));
        // Only a1 is listed: number 01, name HQ, empty short name, form Company, status C,
        // enabled. The union org a2 is absent.
        assertEquals(List.of("01|HQ||Company|C|true"), orgs.getRows().stream().map(r -> String.join("|", r.getString("number"),
                r.getString("name"), r.getString("abbrname"), r.getString("orgform"), r.getString("status"),
                String.valueOf(r.getBoolean("enable")))).collect(Collectors.toList()));
        Host.close(dialog);
        assertTrue(dialog.isClosed());

        ListView dimensions = Host.openList("dmw_eas_dimension");
        Host.itemClick(dimensions, "obtaineasdim", null);
        FormView dimDialog = Host.child(dimensions);
        Host.setValue(dimDialog, "dblink", EasGuideData.LINK);
        Host.click(dimDialog, "btnok");
        Host.tick(dimDialog);
        Host.tick(dimDialog);
        // Rows from T_BD_ASSTACTTYPE get type A and rows from T_GL_ASSISTCUSTOMIZEDTYPE get type
        // B. They are sorted because the row order is not asserted.
        assertEquals(List.of("C01A", "S01A", "Z01B"), dimensions.getRows().stream().map(r -> r.getString("number") + r.getString("type"))
                .sorted().collect(Collectors.toList()));
    }

    /** A fetch that fails shows the reason and lets the dialog close. */
    @Test
    void aFailedFetchUnlocksTheDialog() {
        ListView orgs = Host.openList("dmw_eas_org");
        Host.itemClick(orgs, "obtaineasorg", null);
        FormView dialog = Host.child(orgs);
        Host.setValue(dialog, "dblink", EasGuideData.LINK);
        Host.click(dialog, "btnok");
        // No tables exist in the EAS database here, so a single tick ends the fetch with a
        // failure.
        Host.tick(dialog);
        assertFalse((Boolean) dialog.getModel().getValue("lockmark"));
        // Expected: the failed-or-interrupted title and exactly one error notice.
        assertEquals(List.of("获取失败或中断，请检查错误!", 1), List.of(dialog.getModel().getValue("progresstitle"),
                Host.notices(dialog, "error").size()));
        Host.close(dialog);
        assertTrue(dialog.isClosed());
    }
}
