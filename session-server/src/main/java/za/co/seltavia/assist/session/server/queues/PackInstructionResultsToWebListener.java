/*
 * Sends a session's per-pack-instruction results to the web client. A sessionstorage entry in the
 * request chooses between the session's barcode results and its scale results. Each result, keyed
 * by pack instruction id, is mapped to a PackInstructionResultsDTO, filled with the instruction's
 * name, unit weight and box and pallet thresholds, and given a box alert level. The list replaces
 * the message data and goes to the DataToWebClient queue. If a failure occurs inside the try
 * block, a failure toast is sent instead. The farm and session lookups run before the try, so
 * their exceptions leave consume.
 */
package za.co.seltavia.assist.session.server.queues;

import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import za.co.seltavia.assist.session.server.TypeMappings;
import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.totals.Totals;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.web.dto.PackInstructionResultsDTO;
import za.co.pelbeto.web.dto.session.ResultsDTO;

@QueueDefinition("SendPackInstructionsSessionResultsToWebListener")
public class PackInstructionResultsToWebListener extends DefaultSessionsListener
{
    /**
     * Queue that receives the result list under the data key.
     */
    @Inject
    @Named("DataToWebClient")
    private QueuePublisher dataToWebClientPublisher;
    /**
     * Queue used only to report a failure while building the results.
     */
    @Inject
    @Named("ToastsUpdate")
    private QueuePublisher toastsUpdatePublisher;

    public PackInstructionResultsToWebListener()
    {
    }

    @Override
    public void consume(UWEServerMessage message)
    {
        Farm<?> farm = farmService.getFarm(message.getFarmId(), system, new UUID[]{identityToken});
        farm.getPackingShed(message.getPackshedId());
        PackingSession<?> packingSession = packingSessionService.getSession(message.getPackingSessionId());

        try
        {
            // Scale results are the default; barcode results are used only when scaleOrBarcode
            // exists and is not exactly "Scale".
            boolean barcode = false;
            if (message.getData()
                    .containsKey("sessionstorage"))
            {
                Map<String, Object> sessionStorage = (Map<String, Object>) message.getData()
                        .get("sessionstorage");
                if (sessionStorage.containsKey("scaleOrBarcode"))
                {
                    // Any value other than "Scale", including a different case such as "scale",
                    // selects barcode results. A null value makes toString throw, which the catch
                    // turns into a failure toast.
                    if ("Scale".equals(sessionStorage.get("scaleOrBarcode")
                            .toString()))
                    {
                        barcode = false;
                    } else
                    {
                        barcode = true;
                    }
                }
            }

            List<PackInstructionResultsDTO> resultsDTOList = new ArrayList<>();
            ArrayList<Totals<?>> packInstructionResults = null;
            if (barcode) {
                //we need to lookup and translate our results for displaying on the web
                packInstructionResults = new ArrayList<>(packingSession.getBarcodeResults()
                        .values());

                // Lambdas need an effectively final variable and barcode is reassigned above, so
                // this copy is used inside. In this branch it is always true.
                boolean finalBarcode = barcode;
                packingSession.getBarcodeResults()
                        .forEach((key, value) -> {
                    // Each result goes through the generic ResultsDTO before becoming the
                    // pack-instruction DTO.
                    ResultsDTO resDto = TypeMappings.INSTANCE.toResultsDTO(value);
                    PackInstructionResultsDTO dto = TypeMappings.INSTANCE.toPackInstructionResultsDTO(resDto);
                    // The result map's key is looked up as a pack instruction on the farm. An
                    // exception thrown here stops the loop and leads to the failure toast.
                    PackInstruction packInstruction = farm.getPackInstruction(key);

                    dto.setPackInstructionName(packInstruction.getName());
                    dto.setPackInstructionUnitKg(packInstruction.getUnitWeight());
                    dto.setBoxCountWarning(packInstruction.getBoxCountWarning());
                    dto.setBoxCountReached(packInstruction.getBoxCountReached());

                    dto.setPalletCountWarning(packInstruction.getPalletCountWarning());
                    dto.setPalletCountReached(packInstruction.getPalletCountReached());

                    // Box alerts are computed only when the bonus structure shows box or pallet
                    // alerts; otherwise every row is info. With a warning of 50 and a reached
                    // count of 60, a count of 55 or 60 gives warning, 61 gives danger and 50 gives
                    // info, because both tests are strictly greater-than.
                    if (packingSession.getBonusStructure()
                            .isShowPackInstructionBoxAlerts() || packingSession.getBonusStructure()
                            .isShowPackInstructionPalletAlerts())
                    {
                        // A box warning threshold of zero means no alert, whatever the counts are.
                        if (packInstruction.getBoxCountWarning() == 0)
                        {
                            dto.setAlertTypeBoxes("info");
                        } else if (finalBarcode)
                        {
                            // Barcode sessions are measured by scanned boxes; the scale branch
                            // below uses weighed boxes.
                            if (dto.getScannedBoxes() > dto.getBoxCountReached())
                            {
                                dto.setAlertTypeBoxes("danger");
                            } else if (dto.getScannedBoxes() > dto.getBoxCountWarning())
                            {
                                dto.setAlertTypeBoxes("warning");
                            } else
                            {
                                dto.setAlertTypeBoxes("info");
                            }
                        } else
                        {
                            if (dto.getWeighedBoxes() > dto.getBoxCountReached())
                            {
                                dto.setAlertTypeBoxes("danger");
                            } else if (dto.getWeighedBoxes() > dto.getBoxCountWarning())
                            {
                                dto.setAlertTypeBoxes("warning");
                            } else
                            {
                                dto.setAlertTypeBoxes("info");
                            }
                        }
                    } else
                    {
                        dto.setAlertTypeBoxes("info");
                    }

                    resultsDTOList.add(dto);
                });
            } else
            {
                // The scale branch applies the same mapping and alert rules to the session's scale
                // results.
                packInstructionResults = new ArrayList<>(packingSession.getScaleResults()
                        .values());
                // Always false here, so the alerts in this branch compare weighed boxes.
                boolean finalBarcode = barcode;
                packingSession.getScaleResults()
                        .forEach((key, value) -> {
                    ResultsDTO resDto = TypeMappings.INSTANCE.toResultsDTO(value);
                    PackInstructionResultsDTO dto = TypeMappings.INSTANCE.toPackInstructionResultsDTO(resDto);
                    PackInstruction packInstruction = farm.getPackInstruction(key);
                    dto.setPackInstructionName(packInstruction.getName());
                    dto.setPackInstructionUnitKg(packInstruction.getUnitWeight());
                    dto.setBoxCountWarning(packInstruction.getBoxCountWarning());
                    dto.setBoxCountReached(packInstruction.getBoxCountReached());

                    dto.setPalletCountWarning(packInstruction.getPalletCountWarning());
                    dto.setPalletCountReached(packInstruction.getPalletCountReached());

                    if (packingSession.getBonusStructure()
                            .isShowPackInstructionBoxAlerts() || packingSession.getBonusStructure()
                            .isShowPackInstructionPalletAlerts())
                    {
                        if (packInstruction.getBoxCountWarning() == 0)
                        {
                            dto.setAlertTypeBoxes("info");
                        } else if (finalBarcode)
                        {
                            if (dto.getScannedBoxes() > dto.getBoxCountReached())
                            {
                                dto.setAlertTypeBoxes("danger");
                            } else if (dto.getScannedBoxes() > dto.getBoxCountWarning())
                            {
                                dto.setAlertTypeBoxes("warning");
                            } else
                            {
                                dto.setAlertTypeBoxes("info");
                            }
                        } else
                        {
                            if (dto.getWeighedBoxes() > dto.getBoxCountReached())
                            {
                                dto.setAlertTypeBoxes("danger");
                            } else if (dto.getWeighedBoxes() > dto.getBoxCountWarning())
                            {
                                dto.setAlertTypeBoxes("warning");
                            } else
                            {
                                dto.setAlertTypeBoxes("info");
                            }
                        }
                    } else
                    {
                        dto.setAlertTypeBoxes("info");
                    }

                    resultsDTOList.add(dto);
                });
            }

            message.setSuccess(true);
            // A new map replaces the request data, so none of the incoming keys, including
            // sessionstorage, are sent back.
            message.setData(new HashMap<>());
            message.getData()
                    .put("listener-name", "uwe-pack-instruction-session-result-service");
            message.getData()
                    .put("data", resultsDTOList);
            dataToWebClientPublisher.publish(writeValueAsString(message));
        } catch (Exception e)
        {
            // The data is replaced with the toast fields. If the exception has no message, its
            // toString is used so the body is never null.
            message.setData(Map.of("success", "false",
                    "header", " Failed",
                    "body", Objects.toString(e.getMessage(), e.toString())));
            toastsUpdatePublisher.publish(writeValueAsString(message));
        }
    }
}
