/*
 * Tests that SET_IF_ABSENT propagation fills only the fields and data keys the target lacks, keeps
 * the target's data map apart from the source's, and ignores a null source; also tests that copy()
 * gives a message its own data map.
 */
package za.co.pelbeto.constants.actions;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class UWEServerMessageTest {

    @Test
    void populateSetIfAbsentFillsOnlyWhatIsMissing() {
        UUID farm = UUID.randomUUID(), ownFarm = UUID.randomUUID(), shed = UUID.randomUUID();
        UWEServerMessage from = new UWEServerMessage();
        from.setFarmId(farm);
        from.setPackshedId(shed);
        from.setSocketId("socket-1");
        from.setSendToGroup(true).setGroupName("group-a");
        from.getData().put("bonus", "5");
        from.getData().put("line", "from");

        UWEServerMessage to = new UWEServerMessage();
        to.setFarmId(ownFarm);
        to.getData().put("line", "to");

        // The target keeps its own farm and its "line" entry, while shed, socket, group flag,
        // group name and "bonus" come from the source.
        UweServerMessagePropagation.populate(from, to, PropagationPolicy.SET_IF_ABSENT);
        assertEquals(ownFarm, to.getFarmId());
        assertEquals(shed, to.getPackshedId());
        assertEquals("socket-1", to.getSocketId());
        assertTrue(to.isSendToGroup());
        assertEquals("group-a", to.getGroupName());
        assertEquals("5", to.getData().get("bonus"));
        assertEquals("to", to.getData().get("line"));

        // Adding to the target after propagation must not reach the source, which shows the two
        // maps are separate.
        to.getData().put("only-in-to", 1);
        assertFalse(from.getData().containsKey("only-in-to"));

        // A null source returns at once, so the farm stays as it was.
        UweServerMessagePropagation.populate(null, to, PropagationPolicy.SET_IF_ABSENT);
        assertEquals(ownFarm, to.getFarmId());
    }

    @Test
    void copyHasItsOwnDataMap() {
        UWEServerMessage message = new UWEServerMessage();
        message.setPackingSessionId(UUID.randomUUID());
        message.getData().put("header", "Start");

        UWEServerMessage copy = message.copy();
        // Writing to the copy's map checks that the original stays unchanged.
        copy.getData().put("body", "changed");

        assertEquals(message.getPackingSessionId(), copy.getPackingSessionId());
        assertEquals("Start", copy.getData().get("header"));
        assertFalse(message.getData().containsKey("body"));
    }
}
