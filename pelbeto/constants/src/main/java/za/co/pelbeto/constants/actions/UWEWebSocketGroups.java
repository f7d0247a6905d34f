package za.co.pelbeto.constants.actions;

/**
 * Web socket groups of the web client; the client compares them by name, so toString() stays the name.
 */
public enum UWEWebSocketGroups {
    SessionLinesListWebUpdates,
    SessionLinesPackingGroupWebUpdates,
    StationsAvailableSelectListWebUpdates,
    StationsEnabledListWebUpdates
}
