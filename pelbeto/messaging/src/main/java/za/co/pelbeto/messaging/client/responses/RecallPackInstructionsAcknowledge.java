package za.co.pelbeto.messaging.client.responses;

/**
 * A grader's acknowledgement of a {@link za.co.pelbeto.messaging.client.graders.RecallPackInstructions}. The
 * session server recognises it by its type only; the recall it answers travels beside it.
 */
public class RecallPackInstructionsAcknowledge {
}
