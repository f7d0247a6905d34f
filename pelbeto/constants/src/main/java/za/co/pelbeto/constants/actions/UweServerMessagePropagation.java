package za.co.pelbeto.constants.actions;

import java.util.HashMap;

/**
 * Seeds a new message from the one that caused it.
 */
public final class UweServerMessagePropagation {
    private UweServerMessagePropagation() {
    }

    /**
     * Carries the ids, the reply fields (socket, group, staff number, success) and the data entries of {@code from}
     * into {@code to} under the given policy. Data entries go into {@code to}'s own map, so the two messages never
     * share one. A null {@code from} leaves {@code to} as it is.
     */
    public static void populate(UWEServerMessage from, UWEServerMessage to, PropagationPolicy policy) {
        if (from == null || to == null) {
            return;
        }
        switch (policy) {
            case SET_IF_ABSENT -> {
                if (to.getFarmId() == null) {
                    to.setFarmId(from.getFarmId());
                }
                if (to.getPackshedId() == null) {
                    to.setPackshedId(from.getPackshedId());
                }
                if (to.getPackingSessionId() == null) {
                    to.setPackingSessionId(from.getPackingSessionId());
                }
                if (to.getSocketId() == null) {
                    to.setSocketId(from.getSocketId());
                }
                if (to.getGroupName() == null) {
                    to.setGroupName(from.getGroupName());
                }
                if (to.getStaffNumber() == null) {
                    to.setStaffNumber(from.getStaffNumber());
                }
                // false is the unset value of the two flags
                to.setSendToGroup(to.isSendToGroup() || from.isSendToGroup());
                to.setSuccess(to.isSuccess() || from.isSuccess());
                if (from.getData() != null) {
                    if (to.getData() == null) {
                        to.setData(new HashMap<>());
                    }
                    from.getData().forEach(to.getData()::putIfAbsent);
                }
            }
        }
    }
}
