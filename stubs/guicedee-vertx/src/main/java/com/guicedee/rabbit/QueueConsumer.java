package com.guicedee.rabbit;

import io.vertx.rabbitmq.RabbitMQMessage;

/** Stand-in: receives each delivery of the queue named by the class's {@link QueueDefinition}. */
public interface QueueConsumer {
    void consume(RabbitMQMessage message);
}
