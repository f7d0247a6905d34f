package za.co.pelbeto.client.session;

import za.co.pelbeto.client.JsonBean;

/**
 * A line of a packing session. Its members live in {@link SessionLineBase}, so raw users keep their types.
 */
@JsonBean
public class SessionLine<J extends SessionLine<J>> extends SessionLineBase {
}
