package za.co.seltavia.assist.session.server.implementations;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.vertx.VertxEventPublisher;

import java.util.Map;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.DefaultListener;

/**
 * Abstract base class for session-related listeners that implements common functionality
 * for server message handling and toast notifications.
 */
@Log4j2
public abstract class DefaultSessionsListener extends DefaultListener<DefaultSessionsListener> {

    /**
     * The server message to be processed by this listener
     */
    protected UWEServerMessage serverMessage;

    /**
     * Publisher for toast notifications that can be sent to the client
     */
    @Inject
    @Named("ToastsUpdate")
    protected VertxEventPublisher<UWEServerMessage> toastsUpdatePublisher;

    /**
     * Sends a toast notification to the client with the specified parameters.
     *
     * @param success Whether the toast represents a success (true) or failure (false)
     * @param title The header/title of the toast
     * @param body The body text of the toast
     */
    public void toast(Boolean success, String title, String body) {
        // The listener's server message must be set through setServerMessage before calling this,
        // or the copy call fails with a NullPointerException.
        UWEServerMessage consumed = getServerMessage().copy();
        // The message-level success flag is always true here; the toast's own outcome travels
        // separately as the "success" string in the data map.
        consumed.setSuccess(true);
        // Map.of rejects null values, so a null title or body throws a NullPointerException; a
        // null success becomes the string "null".
        consumed.getData().putAll(
                Map.of("success", "" + success, "header", title, "body", body));
        toastsUpdatePublisher.publish(consumed);
    }

    /**
     * Gets the current server message being processed.
     *
     * @return The server message
     */
    public UWEServerMessage getServerMessage() {
        return serverMessage;
    }

    /**
     * Sets the server message to be processed.
     *
     * @param serverMessage The server message
     * @return This instance for method chaining
     */
    public DefaultSessionsListener setServerMessage(UWEServerMessage serverMessage) {
        this.serverMessage = serverMessage;
        return this;
    }

    /**
     * Legacy consume method that has been deprecated.
     * This method terminates the application if called.
     *
     * @param consumed The server message
     * @throws Exception Any exception that might occur
     */
    @Deprecated
    @Override
    public void consume(UWEServerMessage consumed) throws Exception {
        // This path is never expected to run, so any call to it terminates the whole JVM with exit
        // status 1 instead of processing the message.
        log.fatal("Old consume method called - this method is deprecated");
        System.exit(1);
    }
}
