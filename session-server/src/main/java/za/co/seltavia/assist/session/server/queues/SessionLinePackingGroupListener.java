/*
 * Answers a web request for the pack instruction group assigned to one session line. It looks up
 * the session and the line, maps the line's group to a PackingGroupDTO with its five instructions
 * resolved against the farm, and publishes the reply to the DataToWebClient queue. The reply map
 * holds only socketId, the listener name and the DTO under data.
 */
package za.co.seltavia.assist.session.server.queues;

import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import za.co.seltavia.assist.session.server.TypeMappings;
import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UWEWebSocketGroups;
import za.co.pelbeto.web.dto.PackingGroupDTO;

@QueueDefinition("SessionLinesPackingGroupDataFetch")
public class SessionLinePackingGroupListener extends DefaultSessionsListener
{

    /**
     * Queue that receives the reply with the group DTO.
     */
    @Inject
    @Named("DataToWebClient")
    private QueuePublisher dataToWebClientPublisher;

    @Override
    public void consume(UWEServerMessage message) throws Exception
    {
        Farm<?> farm = farmService.getFarm(message.getFarmId(),system,new UUID[]{identityToken});
        PackingSession<?> packingSession = packingSessionService.getSession(message.getPackingSessionId());
        String lineId = null;
        PackingGroupDTO dto = null;
        // keep the request data, the reply data replaces it
        Map<String, Object> requestData = message.getData();
        message.setData(new HashMap<>());
        // The socket id is read from the message itself, not from the request data, and is copied
        // into the new reply map.
        message.getData()
                .put("socketId", message.getSocketId());
        message.getData()
                .put("listener-name", UWEWebSocketGroups.SessionLinesPackingGroupWebUpdates);
        message.setSuccess(true);
        // Null request data, a missing lineId key and a null lineId value each skip the lookup and
        // lead to the default group.
        if (requestData != null && requestData
                .containsKey("lineId") && requestData
                .get("lineId") != null)
        {
            lineId = requestData
                    .get("lineId")
                    .toString();
            if (lineId != null)
            {
                // A malformed id throws IllegalArgumentException, which is not caught here.
                // No session under the id, or no such line in it, leaves dto null.
                SessionLine line = packingSession == null ? null : packingSession.getLine(UUID.fromString(lineId));
                dto = line == null ? null : TypeMappings.INSTANCE.toPackingGroupDTO(line.getAssignedPackInstructionGroup());
                // The five instructions are set only when the line has an assigned group. Each is
                // resolved against the farm loaded above and mapped to a session line instruction.
                if (line != null && line.getAssignedPackInstructionGroup() != null)
                {
                    dto.setInstruction1(TypeMappings.INSTANCE.toSessionLineInstruction(line.getAssignedPackInstructionGroup().getInstruction1(farm)));
                    dto.setInstruction2(TypeMappings.INSTANCE.toSessionLineInstruction(line.getAssignedPackInstructionGroup().getInstruction2(farm)));
                    dto.setInstruction3(TypeMappings.INSTANCE.toSessionLineInstruction(line.getAssignedPackInstructionGroup().getInstruction3(farm)));
                    dto.setInstruction4(TypeMappings.INSTANCE.toSessionLineInstruction(line.getAssignedPackInstructionGroup().getInstruction4(farm)));
                    dto.setInstruction5(TypeMappings.INSTANCE.toSessionLineInstruction(line.getAssignedPackInstructionGroup().getInstruction5(farm)));
                }
            }
        }
        // This is reached with no lineId, with no such line or when the mapper returned null, so the
        // client always receives some group, named New Packing Group.
        if (dto == null)
        {
            dto = new PackingGroupDTO();
            dto.setName("New Packing Group");
        }
        // Placed in the fresh reply map together with socketId and the listener name.
        message.getData()
                .put("data", dto);
        dataToWebClientPublisher.publish(writeValueAsString(message));
    }
}
