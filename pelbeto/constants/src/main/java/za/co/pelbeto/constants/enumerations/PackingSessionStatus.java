package za.co.pelbeto.constants.enumerations;

/**
 * Where a packing session is in its life; stored by name, so toString() stays the name.
 */
public enum PackingSessionStatus {
    PackingSessionPlanned,
    PackingSessionStarted,
    PackingSessionFinalized
}
