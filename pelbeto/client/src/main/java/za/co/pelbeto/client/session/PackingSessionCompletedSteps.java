package za.co.pelbeto.client.session;

import za.co.pelbeto.client.JsonBean;

/**
 * The set-up steps of a packing session that are done. The farm server fills it in; this server only creates it.
 */
@JsonBean
public class PackingSessionCompletedSteps {
}
