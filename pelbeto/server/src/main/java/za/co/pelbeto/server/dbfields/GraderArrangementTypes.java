package za.co.pelbeto.server.dbfields;

/**
 * Arrangement types of the grader system.
 */
public enum GraderArrangementTypes {
    /** A station of a packing session, on one grader. */
    PackingSessionGrader
}
