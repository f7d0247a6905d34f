/*
 * Imports a grader statistics file sent over the Vert.x event bus and replies "success", or fails
 * the message with code 500. Inside one Hibernate Reactive transaction it resolves the enterprise,
 * the "GraderSystem" system and its token, then loads the farm and the packing session before
 * reading the "xsts" text line by line. Each line of 17 or more characters is dispatched on the
 * text from character 16 onward. "*CLS" marks a grader cleared, "XST" parses statistics and checks
 * that cleared state, and "*RPI" builds a pack instruction group for a session line. That group is
 * published as an AddPackGroup farm action when it differs from the last one sent for that line.
 * Cleared flags sit in instance fields kept across imports, while the per-line group map lasts for
 * one import.
 */
package za.co.seltavia.assist.session.server.db;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.messaging.client.graders.ClearStatistics;
import za.co.pelbeto.messaging.client.graders.RecallPackInstructions;
import za.co.pelbeto.messaging.client.packinstructions.GetProductionStatisticsAcknowledgeImpl;

@Log4j2
public class ImportSessionListener extends DefaultSessionsListener {

    /**
     * Keyed by grader number. Entries are only ever added, so a grader cleared in one import stays
     * cleared for every later import handled by this instance.
     */
    private final Map<Integer, Boolean> gradersCleared = new HashMap<>();
    private final Map<Integer, Boolean> gradersRPI = new HashMap<>();
    /**
     * Receives one AddPackGroup action for each new or changed pack instruction group found on RPI
     * lines.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    /**
     * Vert.x event handler for importing sessions from web
     */
    @VertxEventDefinition("ImportSessionFromWebListener")
    public Uni<Void> handleImportSessionFromWeb(Message<UWEServerMessage> message) {
        log.info("🔔 Import session from web event received");

        // The transaction commits when the returned Uni completes and rolls back if it fails, so a
        // failed farm or session lookup leaves nothing written.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
            return processImportData(session, message.body());
        })
        .onItem().invoke(() -> {
            log.info("✅ Successfully processed import session from web");
            // The reply is sent only after the transaction has finished successfully.
            message.reply("success");
        })
        .onFailure().invoke(err -> {
            log.error("❌ Failed to process import session from web", err);
            // invoke does not recover the failure, so the error also propagates through the
            // returned Uni after the sender is told the reason.
            message.fail(500, "ImportSessionFromWebListener - " + err.getMessage());
        });
    }

    private Uni<Void> processImportData(Mutiny.Session session, UWEServerMessage message) {
        log.debug("🔄 Processing import data for session: {}", session.hashCode());

        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
        // Each step needs the result of the one before it: the enterprise is used for the system
        // lookup, and both are used for the token. A failure at any step skips the rest.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(token -> processImportDataInternal(session, message, system, token))))
                .onFailure().invoke(err -> log.error("❌ Error processing import data: {}", err.getMessage(), err));
    }

    private Uni<Void> processImportDataInternal(Mutiny.Session session, UWEServerMessage message, ISystems<?, ?> system, UUID identityToken) {
        log.debug("📊 Processing import session data for session: {}", message.getPackingSessionId());

        return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                .chain(farm -> {
                    // The shed is resolved from the farm by the id in the message, and
                    // processSessionData only reads its id for logging.
                    var packingShed = farm.getPackingShed(message.getPackshedId());
                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> {
                                // processSessionData runs synchronously, and any exception it
                                // throws becomes a failed Uni so the transaction rolls back and
                                // the caller gets a 500.
                                try {
                                    processSessionData(message, farm, packingShed, packingSession);
                                    return Uni.createFrom().voidItem();
                                } catch (Exception e) {
                                    log.error("❌ Error processing import session data", e);
                                    return Uni.createFrom().failure(e);
                                }
                            });
                })
                .onFailure().invoke(err -> log.error("❌ Failed to process import session data", err));
    }

    @Override
    public void consume(UWEServerMessage message) throws JsonProcessingException {
        log.debug("📊 This method is not used in the reactive implementation. Use handleImportSessionFromWeb instead.");
    }

    private void processSessionData(UWEServerMessage message, Farm<?> farm, PackingShed<?> packingShed, PackingSession<?> packingSession) {
        log.debug("🔄 Processing session data for farm: {}, packing shed: {}, session: {}", farm.getId(), packingShed.getId(), packingSession.getId());

        try {
            // A missing "xsts" entry throws here, and the outer catch logs and rethrows it, so the
            // import fails and the caller is told so.
            String importText = message.getData().get("xsts").toString();
            // The barcodes text is only measured for the log.
            if(message.getData().containsKey("barcodes"))
            {
                String barcodes = message.getData().get("barcodes").toString();
                log.debug("📦 Barcodes data present: {} characters", barcodes.length());
            }

            // Both large payloads leave the data map before this same message is wrapped into the
            // farm actions that RPI lines publish.
            message.getData().remove("xsts");
            message.getData().remove("barcodes");

            // Holds the last group published per session line id for this import only.
            Map<UUID, PackInstructionGroup> lineGroups = new HashMap<>();

            List<String> lines = null;
            // A read failure is only logged; lines stays null, no line is processed, and the
            // import still reports success.
            try (StringReader reader = new StringReader(importText);
                 LineNumberReader lineReader = new LineNumberReader(reader)) {
                // lines() splits on \n, \r or \r\n and drops the terminators.
                lines = lineReader.lines().toList();
                log.debug("📄 Parsed {} lines from import data", lines.size());

            } catch (Exception e) {
                log.error("❌ Error parsing lines from import data", e);
            }

            if (lines != null) {
                processLines(lines, message, farm, packingSession, lineGroups);
            }

        } catch (Exception e) {
            log.error("❌ Error in session data processing", e);
            throw e;
        }
    }

    private void processLines(List<String> lines, UWEServerMessage message, Farm<?> farm, PackingSession<?> packingSession, Map<UUID, PackInstructionGroup> lineGroups) {
        try {
            // Order matters: an XST line for a grader is only treated as cleared if a CLS or zero
            // XST for that grader came earlier, here or in a prior import.
            for (int i = 0; i < lines.size(); i++) {
                try {
                    String line = lines.get(i);
                    // Lines shorter than 17 characters are skipped. For example, a 20-character
                    // line gives a 4-character operation starting at index 16.
                    if (line.length() >= 17) {
                        if (i % 100 == 0) {
                            log.debug("🔄 Import on line - {}", i);
                        }

                        String operation = line.substring(16);
                        
                        if (operation.startsWith("*CLS")) {
                            processClearStatistics(operation, i);
                        } else if (operation.startsWith("XST")) {
                            processStatistics(operation, message);
                        } else if (operation.startsWith("*RPI")) {
                            processRecallPackInstructions(operation, i, message, farm, packingSession, lineGroups);
                        }
                    }
                } catch (Exception e) {
                    // Catching per line lets one bad line be logged while the rest of the file is
                    // still processed.
                    log.error("❌ Cannot operate on import file line {}", i, e);
                }
            }
        } catch (Exception e) {
            log.error("❌ Cannot operate on import file", e);
        }
    }

    private void processClearStatistics(String operation, int lineNumber) {
        log.debug("🧹 CLS Import on line - {}", lineNumber);
        ClearStatistics<?> clearStatistics = new ClearStatistics<>();
        // Drops the leading '*' so the parser gets text starting at "CLS".
        String body = operation.substring(1);
        try {
            clearStatistics.deconstructMessage(body);
            // The value is always true, so this only records the first CLS seen for a grader.
            if (!gradersCleared.containsKey(clearStatistics.getGraderNumber())) {
                gradersCleared.put(clearStatistics.getGraderNumber(), true);
                log.debug("✅ Grader {} marked as cleared", clearStatistics.getGraderNumber());
            }
        } catch (Exception e) {
            log.error("❌ Error processing clear statistics", e);
        }
    }


    private void processStatistics(String operation, UWEServerMessage message) {
        GetProductionStatisticsAcknowledgeImpl statistics = new GetProductionStatisticsAcknowledgeImpl();

        try {
            statistics.deconstructMessage(operation);
            statistics.setGraderUpdateServerMessage(message);

            // A zero statistics message also counts as a clear for its grader.
            if (statistics.isZeroMessage()) {
                gradersCleared.put(statistics.getGraderNumber(), true);
                log.debug("✅ Grader {} marked as cleared (zero message)", statistics.getGraderNumber());
            }

            if (gradersCleared.containsKey(statistics.getGraderNumber()) && gradersCleared.get(statistics.getGraderNumber())) {
                log.debug("📊 Processing statistics for grader {}", statistics.getGraderNumber());
            } else {
                log.debug("⏭️ Ignored XST - Grader {} is not cleared yet", statistics.getGraderNumber());
            }
        } catch (Exception e) {
            log.error("❌ Error processing statistics operation", e);
        }
    }

    private void processRecallPackInstructions(String operation, int lineNumber, UWEServerMessage message, Farm<?> farm, PackingSession<?> packingSession, Map<UUID, PackInstructionGroup> lineGroups) {
        try {
            LocalDateTime start = LocalDateTime.now();
            log.debug("📦 RPI Import on line - {}", lineNumber);

            FarmIdentifiableAction<?> farmIdentifiableAction = new FarmIdentifiableAction<>(message);
            new PackingSessionIdentifiableAction(message);
            RecallPackInstructions recallPackInstructions = new RecallPackInstructions();
            recallPackInstructions.deconstructMessage(operation.substring(1));

            SessionLine sessionLine = packingSession.getLine(recallPackInstructions.getGraderNumber() - 1);
            PackInstructionGroup packInstructionGroup = new PackInstructionGroup();
            
            // An index of 0 means that product slot is empty and leaves the instruction unset.
            // Product slots 0 to 4 fill instructions 1 to 5.
            if (recallPackInstructions.getProduct0Index() != 0) {
                packInstructionGroup.setInstruction1(farm.getPackInstruction(recallPackInstructions.getProduct0Index()));
            }
            if (recallPackInstructions.getProduct1Index() != 0) {
                packInstructionGroup.setInstruction2(farm.getPackInstruction(recallPackInstructions.getProduct1Index()));
            }
            if (recallPackInstructions.getProduct2Index() != 0) {
                packInstructionGroup.setInstruction3(farm.getPackInstruction(recallPackInstructions.getProduct2Index()));
            }
            if (recallPackInstructions.getProduct3Index() != 0) {
                packInstructionGroup.setInstruction4(farm.getPackInstruction(recallPackInstructions.getProduct3Index()));
            }
            if (recallPackInstructions.getProduct4Index() != 0) {
                packInstructionGroup.setInstruction5(farm.getPackInstruction(recallPackInstructions.getProduct4Index()));
            }

            // The timing covers parsing plus the five pack instruction lookups.
            LocalDateTime end = LocalDateTime.now();
            log.debug("⏱️ RPI Read - {} ms", Duration.between(start, end).toMillis());

            // The map keeps the last group published for each session line. A later, different
            // group is published and stored, so a repeat of it is not published again.
            boolean setGroup = false;
            // Relies on PackInstructionGroup equality. For one line, G1 is published, a repeat G1
            // is skipped, G2 is published, and G1 again is published.
            if (!lineGroups.containsKey(sessionLine.getId())) {
                setGroup = true;
                lineGroups.put(sessionLine.getId(), packInstructionGroup);
            } else if (!lineGroups.get(sessionLine.getId()).equals(packInstructionGroup)) {
                setGroup = true;
                lineGroups.put(sessionLine.getId(), packInstructionGroup);
            }

            if (setGroup) {
                try {
                    // Each RPI line overwrites these two keys in the shared data map before
                    // publishing. A publish error is only logged, and because the map was already
                    // updated, a repeat of the same group is not retried.
                    message.getData().put("packingGroup", IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).writeValueAsString(packInstructionGroup));
                    message.getData().put("sessionLineId", sessionLine.getId());
                    farmIdentifiableAction.setFarmAction(FarmAction.AddPackGroup);
                    farmUpdatePublisher.publish(farmIdentifiableAction);
                    log.debug("✅ Published packing group for session line {}", sessionLine.getId());
                } catch (Exception e) {
                    log.error("❌ Error publishing packing group", e);
                }
            }

        } catch (Exception e) {
            // Any failure on an RPI line, such as a grader number with no matching session line,
            // is logged and the next line continues.
            log.error("❌ Error processing recall pack instructions on line {}", lineNumber, e);
        }
    }
}
