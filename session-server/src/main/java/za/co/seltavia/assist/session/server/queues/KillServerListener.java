/*
 * Parses each message body from this queue as a UWEServerMessage with the shared Jackson object
 * mapper, and stops the process when the data holds a restart key.
 */
package za.co.seltavia.assist.session.server.queues;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.rabbit.QueueConsumer;
import com.guicedee.rabbit.QueueDefinition;

import io.vertx.rabbitmq.RabbitMQMessage;

import za.co.pelbeto.constants.actions.UWEServerMessage;

@QueueDefinition("KillSessionServerListener")
public class KillServerListener implements QueueConsumer {

    @Override
    public void consume(RabbitMQMessage message) {
        try {
            UWEServerMessage serverMessage = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                    .readValue(message.body().toString(), UWEServerMessage.class);
            // Only the presence of the restart key matters, not its value. Any other message is
            // read and ignored.
            if (serverMessage.getData()
                    .containsKey("restart"))
            {
                // Status 0 stops the whole JVM, not just this consumer.
                System.exit(0);
            }
        } catch (JsonProcessingException e) {
            // A body that does not parse as a UWEServerMessage is only printed and does not stop
            // the process.
            e.printStackTrace();
        }
    }
}
