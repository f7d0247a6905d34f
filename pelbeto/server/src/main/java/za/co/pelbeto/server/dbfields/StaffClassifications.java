package za.co.pelbeto.server.dbfields;

/**
 * Classifications of staff member records.
 */
public enum StaffClassifications {
    /** The group the staff member classifications sit under. */
    StaffMemberClassifications,
    /** The checksums of a staff member's details as last sent to each grader. */
    StaffMemberGraderChecksums
}
