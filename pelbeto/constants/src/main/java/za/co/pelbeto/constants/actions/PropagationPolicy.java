package za.co.pelbeto.constants.actions;

/**
 * How {@link UweServerMessagePropagation#populate} carries fields from one message to another.
 */
public enum PropagationPolicy {
    /** Copy a field only where the target has none; never overwrite. */
    SET_IF_ABSENT
}
