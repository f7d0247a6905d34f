package za.co.pelbeto.constants.actions;

/**
 * The work a {@link FarmIdentifiableAction} asks the farm server to do.
 */
public enum FarmAction {
    AddBarcodeToPackInstructionAction,
    AddPackGroup,
    AddPackingSessionToPackingShedAction,
    FinalizeSessionMetaDataAction,
    RemovePackingSessionToPackingShedAction,
    SessionMetaDataDoneConfigureBonusStructure,
    SessionMetaDataDoneConfigurePackingshed,
    SessionMetaDataDoneGroups,
    SessionMetaDataDoneLines,
    SessionMetaSetSessionName,
    StartSessionMetaDataAction,
    UpdateGraderAction
}
