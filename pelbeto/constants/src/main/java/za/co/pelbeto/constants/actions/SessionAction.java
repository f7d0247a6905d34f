package za.co.pelbeto.constants.actions;

/**
 * The work a {@link PackingSessionIdentifiableAction} asks the session server to do; each is served by the
 * classes annotated with it.
 */
public enum SessionAction {
    AddLineToSessionAction,
    AddMeasurementUnitToSessionAction,
    AddOldSessionValuesIntoNewSessionAction,
    FinalizeSessionAction,
    PlanNewSessionAction,
    RefreshPackInstructionGroupAfterRPIAction,
    RefreshSessionMetaDataAction,
    ReloadADayAction,
    RemoveLineFromSessionAction,
    RemoveTotalValuesFromLastSessionAction,
    ResetStationRunningValues,
    SetLinePackingGroupAction,
    SetSessionBonusAction,
    SetSessionNameAction,
    SetStationPackingGroupsAction,
    SetStationStaffLoggedInAction,
    StartSessionAction,
    XstReceived
}
