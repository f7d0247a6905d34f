package za.co.seltavia.assist.session.server.queues;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.messaging.client.graders.RecallPackInstructions;
import za.co.pelbeto.messaging.client.responses.RecallPackInstructionsAcknowledge;

/// Event listener for RPI acknowledgement messages.
///
/// Pipeline:
/// 1. Receive the `UWEServerMessage` posted on `SetScreenResponse`.
/// 2. Inspect `data.message` — continue only if it is a `RecallPackInstructionsAcknowledge`.
/// 3. Inspect `data.originatingMessage` — continue only if it is a `RecallPackInstructions` carrying a
///    `packInstructionGroupId`.
/// 4. Build a `PackingSessionIdentifiableAction` from a copy of the incoming `UWEServerMessage`, add
///    `packInstructionGroupId` to the `data` map, stamp its `SessionAction` as
///    `RefreshPackInstructionGroupAfterRPIAction`, and publish on the `SessionUpdate` pipeline.
/// 5. Reply to the originating event.
@Log4j2
public class RecallPackInstructionsAcknowledgeListener extends DefaultSessionsListener
{
    /// Publisher for the `SessionUpdate` pipeline.
    @Inject
    @Named("SessionUpdate")
    private VertxEventPublisher<PackingSessionIdentifiableAction<?>> sessionUpdatePublisher;

    /// Event listener definition for the `SetScreenResponse` event.
    ///
    @VertxEventDefinition("SetScreenResponse")
    public Uni<Void> handleSetScreenResponse(Message<UWEServerMessage> message)
    {
        UWEServerMessage serverMessage = message.body();
        Object ackObj = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(serverMessage.getData().get("message"), RecallPackInstructionsAcknowledge.class);
        Object originating = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(serverMessage.getData().get("originatingMessage"), RecallPackInstructions.class);

        // Both values are read as their types (objects in-process, JSON maps from the bridge); both
        // must be present, and the binding rpi is only in scope past this guard. A payload without
        // them completes empty and is ignored here.
        if (!(ackObj instanceof RecallPackInstructionsAcknowledge)
            || !(originating instanceof RecallPackInstructions rpi))
        {
            return Uni.createFrom().voidItem();
        }

        UUID targetGroupId = rpi.getPackInstructionGroupId();
        // With no group id there is no group to refresh, so the ACK is logged and dropped rather
        // than publishing an action without a target.
        if (targetGroupId == null)
        {
            log.warn("RPI ACK received without packInstructionGroupId; nothing to refresh.");
            return Uni.createFrom().voidItem();
        }

        // Copy the identifying fields from the incoming ACK message into a new message, then add the
        // packInstructionGroupId and stamp the action.
        UWEServerMessage uweServerMessage = new UWEServerMessage();
        // SET_IF_ABSENT copies the ACK's identifying fields into the new, empty message, so the
        // refresh carries the same identifiers as the incoming ACK.
        UweServerMessagePropagation.populate(serverMessage, uweServerMessage, PropagationPolicy.SET_IF_ABSENT);
        uweServerMessage.getData().put("packInstructionGroupId", targetGroupId);

        PackingSessionIdentifiableAction<?> sia = new PackingSessionIdentifiableAction(uweServerMessage);
        sia.setSessionAction(
            SessionAction.RefreshPackInstructionGroupAfterRPIAction);

        // The publish result is not awaited, so the reply below does not wait for the refresh to
        // run.
        sessionUpdatePublisher.publish(sia);

        // Acknowledge the sender.
        message.reply("success");
        return Uni.createFrom().voidItem();
    }
}
