/*
 * Takes each toast message off the event bus, tags its body with a listener name and group
 * delivery, then publishes it to DataToWebClient and answers the sender. Errors in the two tagging
 * steps are only logged and never stop the publish. A failure from the publish itself fails the
 * Uni, and the sender gets code 500 instead of "success".
 */
package za.co.seltavia.assist.session.server.queues;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Forwards "ToastsUpdate" events to DataToWebClient, tagging each one for group delivery to the
 * web client.
 */
@Log4j2
public class ToastsUpdateToWebClientListener extends DefaultSessionsListener {

    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    @VertxEventDefinition("ToastsUpdate")
    public Uni<Void> handleToastsUpdate(Message<UWEServerMessage> message) {
        // The work runs inside invoke on a void item, so an exception thrown there, such as from
        // publish, reaches the failure branch below instead of escaping the handler.
        return Uni.createFrom().voidItem()
                .invoke(() -> {
                    UWEServerMessage serverMessage = message.body();
                    try {
                        // A missing data map is skipped, and an existing listener-name is kept.
                        if (serverMessage.getData() != null && !serverMessage.getData().containsKey("listener-name")) {
                            serverMessage.getData().put("listener-name", "toasts-update");
                        }
                    } catch (Exception ex) {
                        log.debug("Unable to set listener-name on toast message", ex);
                    }
                    // Deliver to the toasts-update group unless a group is already set
                    try {
                        // Group delivery is switched on even when a group name is already set;
                        // only the name gets a default.
                        serverMessage.setSendToGroup(true);
                        // A null, empty or whitespace-only name counts as unset, so "  " becomes
                        // "toasts-update".
                        if (serverMessage.getGroupName() == null || serverMessage.getGroupName().isBlank()) {
                            serverMessage.setGroupName("toasts-update");
                        }
                    } catch (Throwable t) {
                        log.debug("Unable to set group delivery on toast message", t);
                    }
                    // The received body itself is changed and published, not a copy.
                    dataToWebClientPublisher.publish(serverMessage);
                    log.trace("Published toast update to DataToWebClient for socket {}", serverMessage.getSocketId());
                })
                .onItem().invoke(() -> message.reply("success"))
                .onFailure()
                .invoke(err -> {
                    log.error("Failed to handle ToastsUpdate event", err);
                    // The sender sees the listener name before the cause's text, for example
                    // "ToastsUpdateToWebClientListener - " followed by the exception message.
                    message.fail(500, "ToastsUpdateToWebClientListener - " + err.getMessage());
                });
    }
}
