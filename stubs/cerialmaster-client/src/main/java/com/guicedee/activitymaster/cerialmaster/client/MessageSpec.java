package com.guicedee.activitymaster.cerialmaster.client;

/**
 * Stand-in for the serial link's message type: a grader command that builds its serial frame from its fields.
 */
public abstract class MessageSpec {
    /** The frame to send, built from the fields already set. */
    public abstract String generateMessage();
}
