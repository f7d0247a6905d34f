package za.co.pelbeto.constants.actions;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

/**
 * A request for the farm server (the "FarmUpdate" queue): a {@link FarmAction}, the message it is about, and
 * named text properties. It keeps the message it is built with, so data put into that message afterwards travels
 * with it.
 */
@Getter
public class FarmIdentifiableAction<J extends FarmIdentifiableAction<J>> {
    private FarmAction farmAction;
    private UWEServerMessage serverMessage;
    private Map<String, String> properties = new HashMap<>();

    public FarmIdentifiableAction() {
    }

    public FarmIdentifiableAction(UWEServerMessage serverMessage) {
        this.serverMessage = serverMessage;
    }

    @SuppressWarnings("unchecked")
    public J setFarmAction(FarmAction farmAction) {
        this.farmAction = farmAction;
        return (J) this;
    }

    @SuppressWarnings("unchecked")
    public J addProperty(String key, String value) {
        if (properties == null) {
            properties = new HashMap<>();
        }
        properties.put(key, value);
        return (J) this;
    }
}
