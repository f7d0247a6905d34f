package za.co.pelbeto.constants.actions;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * The message passed between the web tier, the graders' server and the session server: the farm, shed and
 * session it is about, free-form data, and where replies go (one socket, or a group). It travels as JSON
 * through the default ObjectMapper and as an object over the event bus.
 */
@Getter
@Setter
public class UWEServerMessage {
    private UUID farmId;
    private UUID packshedId;
    private UUID packingSessionId;
    /** Mutable by default; callers may replace it with any map, even an immutable one. */
    private Map<String, Object> data = new HashMap<>();
    private boolean success;
    private String socketId;
    private boolean sendToGroup;
    private String groupName;
    private Integer staffNumber;

    public UWEServerMessage setSendToGroup(boolean sendToGroup) {
        this.sendToGroup = sendToGroup;
        return this;
    }

    public UWEServerMessage setGroupName(String groupName) {
        this.groupName = groupName;
        return this;
    }

    /**
     * A new message with the same fields and its own mutable copy of the data map (the values are shared).
     */
    public UWEServerMessage copy() {
        UWEServerMessage copy = new UWEServerMessage();
        copy.farmId = farmId;
        copy.packshedId = packshedId;
        copy.packingSessionId = packingSessionId;
        copy.data = data == null ? new HashMap<>() : new HashMap<>(data);
        copy.success = success;
        copy.socketId = socketId;
        copy.sendToGroup = sendToGroup;
        copy.groupName = groupName;
        copy.staffNumber = staffNumber;
        return copy;
    }
}
