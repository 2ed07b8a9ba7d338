/*
 * Tests the "markcomplete" operation started from the project list toolbar. Each test stores
 * projects directly with chosen statuses, selects some of them in an opened list and clicks the
 * button. Selected projects in "D" or "F" become "G" both in storage and in the list's rows. A
 * selection that includes a project in "E" fails as a whole with one error notice and changes no
 * project.
 */
package kd.imsc.dmw.plugin.opplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.Platform;
import standin.Session;

/**
 * Whole projects are marked complete from the project list.
 */
class MigrateProjectMarkComptOpTest {

    private static final long USER = 5_000_000_001L;

    @BeforeEach
    void login() {
        // Each test runs as USER, with org id 0.
        Session.login(USER, 0L);
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    @Test
    void selectedProjectsBecomeCompleteAndTheListShowsIt() {
        long checked = project(5_000_010_001L, "P001", "D");
        long failed = project(5_000_010_002L, "P002", "F");
        long other = project(5_000_010_003L, "P003", "A");
        ListView list = Host.openList("dmw_project_eas");
        Host.select(list, checked, failed);

        OperationResult result = Host.itemClick(list, "tblmarkcomplete", "markcomplete");

        assertTrue(result.isSuccess());
        // The unselected project keeps "A", so only the selected rows are changed.
        assertEquals(List.of("G", "G", "A"), List.of(status(checked), status(failed), status(other)));
        // The list's own rows must show "G" too, so the list has to be refreshed after the
        // operation.
        assertEquals(List.of("G", "G", "A"), list.getRows().stream().map(r -> r.getString("projectstatus")).toList());
    }

    @Test
    void aProjectBeingMigratedStopsTheWholeBatch() {
        long checked = project(5_000_010_001L, "P001", "D");
        long migrating = project(5_000_010_002L, "P002", "E");
        ListView list = Host.openList("dmw_project_eas");
        Host.select(list, checked, migrating);

        OperationResult result = Host.itemClick(list, "tblmarkcomplete", "markcomplete");

        assertFalse(result.isSuccess());
        assertEquals(List.of("检查中、迁移中项目不允许标记完成"), Host.notices(list, "error"));
        // Even the "D" project, which could be completed on its own, stays unchanged: one blocked
        // project stops the whole batch.
        assertEquals(List.of("D", "E"), List.of(status(checked), status(migrating)));
    }

    /**
     * The project is saved with only id, number and status, through the save service rather than
     * the operation, so no save checks run on it.
     */
    private static long project(long id, String number, String status) {
        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("dmw_project_eas");
        project.set("id", id);
        project.set("number", number);
        project.set("projectstatus", status);
        SaveServiceHelper.save(new DynamicObject[] {project});
        return id;
    }

    private static String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "dmw_project_eas").getString("projectstatus");
    }
}
