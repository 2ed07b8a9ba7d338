/*
 * Calls getControlDateByOrg on EASMigrateService through DispatchServiceHelper and checks the map
 * it answers with. Migration control rows link a business scope, an optional deadline and a set of
 * orgs. The service returns each requested org's deadline, or null for an org with none. When the
 * scope or the org list is empty, it returns a failure map naming the missing parameter.
 */
package kd.imsc.dmw.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Platform;

class EASMigrateServiceImplTest {

    private static final long ORG1 = 3_000_200_001L;
    private static final long ORG2 = 3_000_200_002L;

    @AfterEach
    void reset() {
        Platform.reset();
    }

    @Test
    void otherAppsGetTheDeadlineOfEachOrg() throws Exception {
        // ORG1 gets two control rows, one dated and one with no deadline. The expected result
        // keeps the date, so the undated row does not blank it.
        control("2024-03-31", ORG1);
        control("", ORG1);

        // ORG2 has no control row at all. It must still be a key in the data map, with a null
        // value, for the HashMap comparison to pass.
        Map<String, Object> result = call("gl", Arrays.asList(ORG1, ORG2));

        Map<Long, String> expected = new HashMap<>();
        expected.put(ORG1, "2024-03-31");
        expected.put(ORG2, null);
        assertEquals(Boolean.TRUE, result.get("success"));
        // Success true pairs with status 1, while the failure cases below pair false with 0.
        assertEquals("1", result.get("status"));
        assertEquals(expected, result.get("data"));
    }

    @Test
    void missingArgumentsAreAnsweredWithAFailure() {
        Map<String, Object> noScope = call("", Collections.singletonList(ORG1));
        assertEquals(Arrays.asList(Boolean.FALSE, "0", "参数bizScope 为空"),
                Arrays.asList(noScope.get("success"), noScope.get("status"), noScope.get("message")));
        assertEquals("参数orgIds 为空", call("gl", Collections.emptyList()).get("message"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(String bizScope, List<Long> orgIds) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("imsc", "dmw", "EASMigrateService",
                "getControlDateByOrg", bizScope, orgIds);
    }

    private static void control(String deadline, long org) throws Exception {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("dmw_migration_control");
        row.set("bizscope", "gl");
        // An empty deadline string saves null; any other value is parsed as yyyy-MM-dd.
        row.set("deadline", deadline.isEmpty() ? null : new java.text.SimpleDateFormat("yyyy-MM-dd").parse(deadline));
        // Each added row in the orgs collection holds one org id in fbasedataid.
        row.getDynamicObjectCollection("orgs").addNew().set("fbasedataid", org);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}
