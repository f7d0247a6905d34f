package za.co.pelbeto.client.graders;

/**
 * Whether a grader answers on its serial link.
 */
public enum GraderStatus {
    Online,
    Offline
}
