package za.co.pelbeto.constants.enumerations;

/**
 * The work a {@link za.co.pelbeto.constants.actions.StaffIdentifiableAction} asks the staff server to do.
 */
public enum StaffAction {
    AddMeasurementUnitToStaffStationAction,
    UpdateTimeSheetBonusStructureAction
}
