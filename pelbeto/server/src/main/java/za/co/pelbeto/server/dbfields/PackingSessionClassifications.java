/*
 * Names the classifications and resource item types of packing session records, each paired with a
 * readable description. The constants are grouped by prefix into the session, its lines, its
 * stations and its measurement units. Results are split into scale, barcode and waste, with intake
 * variants alongside.
 */
package za.co.pelbeto.server.dbfields;

/**
 * Classifications (and resource item types) of a packing session's records. Each name is also the classification
 * name of the link from the session arrangement to the item, so toString() stays the constant name.
 */
public enum PackingSessionClassifications {
    /**
     * The group constant shares the enum's name; PackingSessionService uses its name as the
     * arrangement type of every stored session.
     */
    PackingSessionClassifications("The classifications of a packing session"),
    PackingSessionLineClassifications("The classifications of a packing session line"),
    PackingSessionStationClassifications("The classifications of a packing session station"),
    /**
     * Records.STATE uses this name as the link that ties a session arrangement to its JSON state
     * item.
     */
    PackingSessionState("The JSON state of a packing session"),
    /**
     * When a session is compressed, its state bytes are written GZIP'd. Records.read detects GZIP
     * by the magic bytes, so either form reads back the same way.
     */
    PackingSessionCompressed("Marks a packing session whose state is stored GZIP compressed"),
    PackingSessionChainLinesResourceItemClassification("The lines chained to a packing session"),
    PackingSessionChainStationsResourceItemClassification("The stations chained to a packing session"),
    /**
     * These three are the classifications PackingSessionService.store links to each session, in
     * the order scale, barcode, waste, one item each.
     */
    PackingSessionScaleResults("The session results for scale data"),
    PackingSessionBarcodeResults("The session results for barcodes"),
    PackingSessionWasteResults("The session results for waste"),
    PackingSessionIntakeScaleResults("The session intake results for scale data"),
    PackingSessionIntakeBarcodeResults("The session intake results for barcodes"),
    PackingSessionLineScaleResults("The session line results for scale"),
    PackingSessionLineBarcodeResults("The session line barcode results"),
    PackingSessionLineWasteResults("The session line waste results"),
    PackingSessionLineIntakeScaleResults("The session line intake results for scale data"),
    PackingSessionLineIntakeBarcodeResults("The session line intake results for barcodes"),
    /**
     * The station settings below are kept as separate classifications under a station, apart from
     * its results.
     */
    PackingSessionStationTarget("The target of a station"),
    PackingSessionStationTargetReachEKWKg("The kilograms of one EKW towards a station's target"),
    PackingSessionStationNumberOfUnitsReachEKW("The number of units that make one EKW"),
    PackingSessionStationNumberOfCentsAfterTargetReached("The cents paid per unit after the target is reached"),
    PackingSessionStationPayPerInstruction("Whether a station is paid per pack instruction"),
    StationNumber("The number of a station"),
    StationGraderNumber("The number of the grader a station sits on"),
    StationLineName("The name of the line a station belongs to"),
    StationPackingGroupId("The pack instruction group assigned to a station"),
    StationIntake("Marks an intake station"),
    StationStaff("The staff timesheets of a station"),
    StationResults("The results of a station"),
    StationPackInstructionResults("The results of a station per pack instruction"),
    StationScaleResults("The station results for scales"),
    StationBarcodeResults("The station results for barcodes"),
    StationWasteResults("The station results for waste"),
    StationIntakeScaleResults("The station intake results for scale data"),
    StationIntakeBarcodeResults("The station intake results for barcodes"),
    /**
     * The last reported running figures are kept apart from the station's own results.
     */
    StationRunningTotals("The running totals last reported by a station's grader"),
    StationRunningCounts("The running counts last reported by a station's grader"),
    StationStatisticsCleared("When a station's grader statistics were last cleared"),
    /**
     * The measurement unit fields follow, one classification per property of a single unit.
     */
    MeasurementUnit("The json of the measurement unit"),
    MeasurementUnitSessionId("The packing session a measurement unit belongs to"),
    MeasurementUnitCreatedDate("When a measurement unit was taken"),
    MeasurementUnitCount("The count of a measurement unit"),
    MeasurementUnitKgs("The kilograms of a measurement unit"),
    MeasurementUnitRunningCount("The grader's running count at a measurement unit"),
    MeasurementUnitRunningKgs("The grader's running kilograms at a measurement unit"),
    MeasurementUnitPackInstructionId("The pack instruction of a measurement unit"),
    MeasurementUnitIsBarcode("Whether a measurement unit is a barcode scan"),
    MeasurementUnitIsWaste("Whether a measurement unit is waste");

    /**
     * Returned by classificationDescription; the constant's name, not this text, is what serves as
     * the classification name.
     */
    private final String description;

    PackingSessionClassifications(String description) {
        this.description = description;
    }

    public String classificationDescription() {
        return description;
    }
}
