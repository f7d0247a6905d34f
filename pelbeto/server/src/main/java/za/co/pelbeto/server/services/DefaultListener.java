package za.co.pelbeto.server.services;

import com.google.inject.Inject;
import com.guicedee.rabbit.QueueConsumer;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import io.vertx.rabbitmq.RabbitMQMessage;
import lombok.extern.log4j.Log4j2;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * A RabbitMQ queue consumer: each delivery's body is read as a {@link UWEServerMessage} with the default
 * ObjectMapper and handed to {@link #consume(UWEServerMessage)}. A failure is logged, and the next delivery is
 * handled as usual. The grader system and its token come with {@link IUWESystem}.
 */
@Log4j2
public abstract class DefaultListener<J extends DefaultListener<J>> implements QueueConsumer, IUWESystem {
    @Inject
    protected IFarmService<?> farmService;

    @Inject
    protected IPackingSessionService<?> packingSessionService;

    @Override
    public void consume(RabbitMQMessage message) {
        try {
            consume(IJsonRepresentation.getObjectMapper().readValue(message.body().getBytes(), UWEServerMessage.class));
        } catch (Exception e) {
            log.error("{} could not handle the message", getClass().getSimpleName(), e);
        }
    }

    public abstract void consume(UWEServerMessage message) throws Exception;
}
