package main.walksy.lib.core.utils.log;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class WLLoggerTest {

    @Test
    void aRecordedChangeIsListedAndMovesTheRevision() {
        WLLogger logger = new WLLogger();
        int before = logger.revision();
        List<InternalLog> snapshot = logger.changes();
        InternalLog change = new InternalLog("Speed: 1 -> 2", "Mod > General", false);
        logger.change(change);
        assertNotEquals(before, logger.revision());
        assertEquals(List.of(change), logger.changes());
        assertEquals(List.of(), snapshot);
    }
}
