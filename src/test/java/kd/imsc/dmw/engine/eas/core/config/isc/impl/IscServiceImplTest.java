package kd.imsc.dmw.engine.eas.core.config.isc.impl;

import static kd.imsc.dmw.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Platform;

class IscServiceImplTest {

    @AfterEach
    void reset() {
        Platform.reset();
    }

    @Test
    void testConnectTellsWhetherTheLinksDatabaseAnswers() {
        save("isc_database_link", 3_000_000_001L, "number", "ANSWERS");
        save("isc_database_link", 3_000_000_002L, "number", "SILENT", "url", "jdbc:h2:mem:silent;IFEXISTS=TRUE");

        assertEquals(Boolean.TRUE, new IscServiceImpl(3_000_000_001L).testConnect().get("success"));
        Map<String, Object> silent = new IscServiceImpl(3_000_000_002L).testConnect();
        assertEquals(Boolean.FALSE, silent.get("success"));
        assertTrue(((String) silent.get("message")).contains("not found"), (String) silent.get("message"));
    }
}
