/*
 * Checks that the sales-org scheme repair fails cleanly when saving the scheme is refused. For one
 * test, a validator plugin is registered on the isc_data_copy save operation. The repair is then
 * asked to set root number 02 on a scheme whose filter holds 01. The test expects status B, one
 * failed item, the validator's message in the detail, and the stored filter value still 01.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.imsc.dmw.TestData;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;
import standin.Ops;
import standin.Platform;

class AbstractOrgIscScheRepairPluginTest {

    /**
     * Id of the scheme row, used both to save it and to load it back after the repair.
     */
    private static final long SCHEME = 704_051_065_670_244_352L;

    /** Stands for the integration scheme's own save rules, which refuse this scheme. */
    public static class RefusingSave extends AbstractOperationServicePlugIn {
        @Override
        public void onAddValidators(AddValidatorsEventArgs e) {
            // The anonymous validator adds an error for every data entity it is given, so any save
            // through this operation fails.
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity entity : getDataEntities()) {
                        addErrorMessage(entity, "数据源不可用");
                    }
                }
            });
        }
    }

    @AfterEach
    void reset() {
        // Empties the plugins list that the test puts on the declared save operation, before
        // Platform.reset runs.
        Ops.declared("isc_data_copy", "save").put("plugins", new JSONArray());
        Platform.reset();
    }

    /** A scheme save that is refused makes the repair fail with the reason, and the old filter stays. */
    @Test
    void aRefusedSchemeSaveFailsTheRepair() {
        DynamicObject scheme = TestData.create("isc_data_copy", SCHEME, "number", "ORG_SALE");
        DynamicObject filter = scheme.getDynamicObjectCollection("filter_entries").addNew();
        filter.set("filter_column", "flongnumber");
        filter.set("filter_value_fixed", "01");
        TestData.save(scheme);
        // The plugin is registered only after the setup save, so that save goes through and only
        // the repair's save meets the refusal.
        Ops.declared("isc_data_copy", "save").put("plugins", List.of(RefusingSave.class.getName()));
        CheckItemLog log = new CheckItemLog();
        // rootNum 02 is the value the repair would write over the saved filter value 01.
        log.setParamMap(Map.of("rootNum", "02"));
        RepairPluginParam param = new RepairPluginParam();
        param.setCheckItemLog(log);

        RepairResponse response = new SaleOrgIscScheRepairPlugin().doExecute(param);

        assertEquals(List.of("B", 1L), List.of(response.getStauts(), response.getFailCount()));
        assertTrue(response.getDetail().contains("数据源不可用"));
        // The stored filter still holds 01, so the refused save left the scheme as it was.
        assertEquals("01", TestData.load("isc_data_copy", SCHEME).getDynamicObjectCollection("filter_entries").get(0)
            .getString("filter_value_fixed"));
    }
}
