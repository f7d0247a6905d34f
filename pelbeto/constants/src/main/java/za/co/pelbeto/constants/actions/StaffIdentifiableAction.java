package za.co.pelbeto.constants.actions;

import lombok.Getter;

import za.co.pelbeto.constants.enumerations.StaffAction;

/**
 * A request for the staff server (the "StaffUpdate" address): a {@link StaffAction} and the message it is about,
 * which is kept, not copied.
 */
@Getter
public class StaffIdentifiableAction<J extends StaffIdentifiableAction<J>> {
    private StaffAction staffAction;
    private UWEServerMessage serverMessage;

    public StaffIdentifiableAction() {
    }

    public StaffIdentifiableAction(UWEServerMessage serverMessage) {
        this.serverMessage = serverMessage;
    }

    @SuppressWarnings("unchecked")
    public J setStaffAction(StaffAction staffAction) {
        this.staffAction = staffAction;
        return (J) this;
    }
}
