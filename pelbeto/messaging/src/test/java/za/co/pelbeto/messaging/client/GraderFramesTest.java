/*
 * Checks that two grader frames survive a round trip: a pack instruction recall is built, rendered
 * and parsed back, and a production statistics reply is parsed, read field by field and rendered
 * again. A third test pins down which counters decide whether a statistics reply counts as all
 * zero.
 */
package za.co.pelbeto.messaging.client;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import za.co.pelbeto.messaging.client.graders.RecallPackInstructions;
import za.co.pelbeto.messaging.client.packinstructions.GetProductionStatisticsAcknowledgeImpl;

import static org.junit.jupiter.api.Assertions.*;

class GraderFramesTest {

    @Test
    void recallPackInstructionsFrameReadsBack() {
        RecallPackInstructions sent = new RecallPackInstructions(100, 2, 500, 2, 4, 1);
        sent.setGraderNumber(3);
        // The group id is random, yet the expected frame below holds no id, so the group id is not
        // part of the frame.
        sent.setPackInstructionGroupId(UUID.randomUUID());
        sent.setProduct(0, 12, -99887766);
        sent.setProduct(2, 7, 4455);
        String frame = sent.generateMessage();
        // Each of the five product slots renders as index then checksum. Slots 1, 3 and 4 were
        // never set, so each renders as 0 with an empty checksum. The negative checksum keeps its
        // sign.
        assertEquals("*RPI,3,12,-99887766,0,,7,4455,0,,0,", frame);

        // db/ImportSessionListener strips the '*' before reading
        RecallPackInstructions read = new RecallPackInstructions();
        read.deconstructMessage(frame.substring(1));
        assertEquals(3, read.getGraderNumber());
        assertEquals(12, read.getProduct0Index());
        assertEquals(0, read.getProduct1Index());
        assertEquals(7, read.getProduct2Index());
        assertEquals(0, read.getProduct4Index());
        assertEquals(4455, read.getProduct2Checksum());
        // A frame with a different code is rejected rather than read.
        assertThrows(IllegalArgumentException.class, () -> new RecallPackInstructions().deconstructMessage("CLS,3"));
    }

    @Test
    void productionStatisticsFrameReadsBack() {
        GetProductionStatisticsAcknowledgeImpl read = new GetProductionStatisticsAcknowledgeImpl();
        // After the grader number come a count and a total for each of five product slots, then
        // the waste count and total, then the lockout count: 14 fields in all.
        read.deconstructMessage("XST,5,120,301.25,0,0,7,14.5,0,0,0,0,3,1.75,2");
        assertEquals(5, read.getGraderNumber());
        assertEquals(120, read.getProduct0Count());
        assertEquals(301.25, read.getProduct0Total());
        assertEquals(7, read.getProduct2Count());
        assertEquals(14.5, read.getProduct2Total());
        assertEquals(3, read.getWasteCount());
        assertEquals(1.75, read.getWasteTotal());
        assertEquals(2, read.getLockoutCount());
        // The raw text is kept as received, and regenerating it gives the same text.
        assertEquals("XST,5,120,301.25,0,0,7,14.5,0,0,0,0,3,1.75,2", read.getMessage());
        assertEquals(read.getMessage(), read.generateMessage());
    }

    @Test
    void zeroMessageOnlyWhenEveryCounterIsZero() {
        GetProductionStatisticsAcknowledgeImpl statistics = new GetProductionStatisticsAcknowledgeImpl();
        // One instance is reused here, and each parse replaces the earlier counters. A nonzero
        // waste total (0.5) or lockout count (1) alone is enough to make the reply non-zero.
        statistics.deconstructMessage("XST,1,0,0,0,0,0,0,0,0,0,0,0,0,0");
        assertTrue(statistics.isZeroMessage());
        statistics.deconstructMessage("XST,1,0,0,0,0,0,0,0,0,0,0,0,0.5,0");
        assertFalse(statistics.isZeroMessage());
        statistics.deconstructMessage("XST,1,0,0,0,0,0,0,0,0,0,0,0,0,1");
        assertFalse(statistics.isZeroMessage());
    }
}
