package com.guicedee.rabbit;

/** Stand-in: sends JSON text to the RabbitMQ queue it is named for. */
public interface QueuePublisher {
    void publish(String body);
}
