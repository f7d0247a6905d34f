/*
 * Stores packing sessions and keeps each shed's list of session entries, held in its farm, up to
 * date. Reads go through load, which serves a session from an in-memory cache or rebuilds it from
 * its arrangement's state item; withFarm then attaches the farm that owns the session's shed.
 * Planning, starting and ending a session each set its status and write it through store. When a
 * farm is given, they also refresh its shed entry via updateFarmPackingSessionMetaData, which
 * stores the whole farm again. Plain updates go through update, which either writes directly or
 * hands the session to the event bus.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.memory.ArrangementRecord;
import com.guicedee.activitymaster.fsdm.client.memory.ResourceItemRecord;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import lombok.extern.log4j.Log4j2;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.PackingSessionCompletedSteps;
import za.co.pelbeto.client.session.PackingSessionMetaData;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Each session is an arrangement (its id is the session id) with its JSON in the state item getStateId() (GZIP when
 * compressed) and its scale, barcode and waste results in linked items, written as PackingSessionUpdateVerticle
 * writes them; once it is deployed, the updates of stored sessions go to it. Sessions read once are cached.
 */
@Log4j2
public class PackingSessionService implements IPackingSessionService<PackingSessionService> {
    /**
     * The enum does not override toString, so this is the constant's name.
     */
    public static final String SESSION_TYPE = PackingSessionClassifications.PackingSessionClassifications.toString();
    /**
     * Position by position, this order must match the results array built in store: scale,
     * barcode, waste.
     */
    private static final PackingSessionClassifications[] RESULTS = {PackingSessionClassifications.PackingSessionScaleResults,
            PackingSessionClassifications.PackingSessionBarcodeResults, PackingSessionClassifications.PackingSessionWasteResults};

    private final FarmService farms;
    private final StaffTimesheetService timesheets;
    /**
     * Keyed by session id and filled by load, update and store. No method here removes an entry,
     * so every later read returns the same cached instance.
     */
    private final Map<UUID, PackingSession<?>> cache = new ConcurrentHashMap<>();
    /**
     * Optional, so without a Vertx binding this field stays null and update always writes
     * directly.
     */
    @Inject(optional = true)
    private Vertx vertx;

    @Inject
    public PackingSessionService(FarmService farms, StaffTimesheetService timesheets) {
        this.farms = farms;
        this.timesheets = timesheets;
    }

    @Override
    public PackingSession<?> getSession(UUID packingSessionId) {
        // A session whose arrangement exists but whose state is missing or empty throws in load;
        // this variant turns that into a warning and a null result.
        try {
            return withFarm(load(packingSessionId));
        } catch (IllegalStateException e) {
            log.warn(e.getMessage());
            return null;
        }
    }

    @Override
    public Uni<PackingSession<?>> getSession(Mutiny.Session session, UUID packingSessionId) {
        // Here the same IllegalStateException fails the returned Uni instead.
        return Uni.createFrom().item(() -> withFarm(load(packingSessionId)));
    }

    /** The session with the farm of its shed set, so that its enabled stations are known to every caller. */
    private PackingSession<?> withFarm(PackingSession<?> ps) {
        if (ps != null) {
            // farmOfShed searches cached farms first, then all stored farms. The farm is set on
            // every read, including reads of a cached instance; it is null when no farm holds the
            // shed or the shed id is null.
            ps.setFarm(farms.farmOfShed(ps.getPackshedId()));
        }
        return ps;
    }

    private PackingSession<?> load(UUID id) {
        if (id == null) {
            return null;
        }
        // A cache hit is returned without looking at the store again.
        PackingSession<?> cached = cache.get(id);
        if (cached != null) {
            return cached;
        }
        // An unknown id gives null, while a known session without a state item is an error. This
        // keeps "no such session" apart from "broken session".
        ArrangementRecord arrangement = Records.arrangement(id);
        if (arrangement == null) {
            return null;
        }
        ResourceItemRecord state = Records.linked(arrangement, Records.STATE);
        if (state == null) {
            throw new IllegalStateException("No state ID for packing session " + id);
        }
        // Records.read inflates GZIP data first and returns null for empty bytes, which leads to
        // the error below.
        PackingSession<?> read = Records.read(state.getBytes(), PackingSession.class);
        if (read == null) {
            throw new IllegalStateException("No state in " + state.getId() + " for packing session " + id);
        }
        cache.put(id, read);
        return read;
    }

    @Override
    public void updateCache(UUID packingSessionId, PackingSession<?> packingSession, ISystems<?, ?> system, UUID... identityToken) {
        update(packingSessionId, packingSession, system, identityToken);
    }

    @Override
    public Uni<Void> updateCache(Mutiny.Session session, UUID packingSessionId, PackingSession<?> packingSession,
            ISystems<?, ?> system, UUID... identityToken) {
        return Uni.createFrom().item(() -> update(packingSessionId, packingSession, system, identityToken)).replaceWithVoid();
    }

    /**
     * Caches the session and hands the update of a stored session to packingSession.update, where
     * PackingSessionUpdateVerticle writes its state and results, one update after another. Before that verticle is
     * deployed (the program deploys no other), and for a session not stored yet, the update is written here.
     */
    private PackingSession<?> update(UUID packingSessionId, PackingSession<?> ps, ISystems<?, ?> system, UUID... identityToken) {
        // Writes directly when there is no Vertx, no deployment, no state id yet, or no state item
        // stored yet. A planned session already has both ids and a stored state, so once a
        // verticle is deployed its later updates take the bus path.
        if (vertx == null || vertx.deploymentIDs().isEmpty() || ps.getStateId() == null || Records.item(ps.getStateId()) == null) {
            return store(packingSessionId, ps, system);
        }
        // The id must be set before caching, because the cache key is ps.getId().
        if (ps.getId() == null) {
            ps.setId(packingSessionId);
        }
        // Cached before sending, so reads see the update before the verticle has written it.
        cache.put(ps.getId(), ps);
        JsonArray tokens = new JsonArray();
        // Null-safe: a null array gives no tokens and null entries are skipped. For example, {a,
        // null} becomes ["a"].
        Stream.ofNullable(identityToken).flatMap(Arrays::stream).filter(Objects::nonNull).forEach(token -> tokens.add(token.toString()));
        // send delivers to one consumer of the address and waits for no reply, so a failed write
        // is not seen by the caller.
        vertx.eventBus().send("packingSession.update", new JsonObject().put("sessionKey", ps.getId().toString())
                .put("session", ps.toJson()).put("identityToken", tokens));
        return ps;
    }

    /** Writes the state (then the results) of the session and caches it. */
    PackingSession<?> store(UUID packingSessionId, PackingSession<?> ps, ISystems<?, ?> system) {
        // Ids are filled only when absent. A reused state id means each write overwrites the same
        // state item.
        if (ps.getId() == null) {
            ps.setId(packingSessionId);
        }
        if (ps.getStateId() == null) {
            ps.setStateId(UUID.randomUUID());
        }
        byte[] state = ps.toJson().getBytes(StandardCharsets.UTF_8);
        // Compression is decided on each write by isCompressed; either form reads back through
        // Records.read.
        Records.writeState(system, ps.getId(), SESSION_TYPE, ps.getStateId(), ps.isCompressed() ? Records.zip(state) : state);
        Object[] results = {ps.getScaleResults(), ps.getBarcodeResults(), ps.getWasteResults()};
        for (int i = 0; i < RESULTS.length; i++) {
            // With no item id, writeLinked reuses the item already linked under that
            // classification, so a session keeps one item per result type.
            Records.writeLinked(system, ps.getId(), SESSION_TYPE, RESULTS[i].toString(), null, Records.toBytes(results[i]));
        }
        // Cached only after every write has returned.
        cache.put(ps.getId(), ps);
        return ps;
    }

    @Override
    public Uni<PackingSession<?>> startNewSession(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName,
            String sessionName, PackingSession<?> packingSession, ISystems<?, ?> system, UUID... identityToken) {
        return Uni.createFrom().item(() -> {
            // No id is passed, so a null session fails with "No packing session null".
            PackingSession<?> ps = require(packingSession, null);
            if (sessionName != null) {
                ps.setName(sessionName);
            }
            // An existing start date is kept, so starting again does not move it.
            if (ps.getStartDate() == null) {
                ps.setStartDate(OffsetDateTime.now());
            }
            ps.setStatus(PackingSessionStatus.PackingSessionStarted);
            ps.getReportName(true);
            // Timesheets are opened before the state is written.
            timesheets.openForLoggedInStaff(ps, ps.getStartDate(), system);
            store(ps.getId(), ps, system);
            updateShedEntry(farm, ps);
            return ps;
        });
    }

    @Override
    public PackingSession<?> endSession(String farmName, Farm<?> farm, String packshedName, String sessionName, UUID packingSessionId,
            PackingSession<?> packingSession, String endDate, ISystems<?, ?> system, UUID... identityToken) {
        // The given session is used if present; otherwise it is loaded by id, without its farm
        // attached.
        PackingSession<?> ps = require(packingSession, packingSessionId);
        // An existing end date is kept; otherwise endDate is parsed, falling back to now.
        if (ps.getEndDate() == null) {
            ps.setEndDate(parseDate(endDate));
        }
        ps.setStatus(PackingSessionStatus.PackingSessionFinalized);
        ps.getReportName(true);
        timesheets.closeOpen(ps.getId(), ps.getEndDate(), system);
        store(ps.getId(), ps, system);
        updateShedEntry(farm, ps);
        return ps;
    }

    @Override
    public Uni<PackingSession<?>> endSession(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName, String sessionName,
            UUID packingSessionId, PackingSession<?> packingSession, String endDate, ISystems<?, ?> system, UUID... identityToken) {
        return Uni.createFrom().item(() -> endSession(farmName, farm, packshedName, sessionName, packingSessionId, packingSession, endDate, system));
    }

    @Override
    public Uni<PackingSession<?>> planNewSession(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName,
            PackingShed<?> packingShed, String sessionName, UUID previousSessionId, ISystems<?, ?> system, UUID... identityToken) {
        // The previous session is read only for its bonus structure. A null id, or a session with
        // broken state, yields null, and a fresh structure is used.
        return Uni.createFrom().item(() -> plan(farm, packingShed, sessionName, getSession(previousSessionId), system));
    }

    @Override
    public CompletableFuture<PackingSession<?>> planNewSession(String farmName, Farm<?> farm, String packshedName,
            PackingShed<?> packingShed, String sessionName, ISystems<?, ?> system, UUID... identityToken) {
        // Failures such as a missing shed become a failed future instead of being thrown.
        try {
            return CompletableFuture.completedFuture(plan(farm, packingShed, sessionName, null, system));
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private PackingSession<?> plan(Farm<?> farm, PackingShed<?> packingShed, String sessionName, PackingSession<?> previous,
            ISystems<?, ?> system) {
        if (packingShed == null) {
            throw new IllegalArgumentException("No packing shed to plan session " + sessionName + " in");
        }
        // Fresh session and state ids, so store creates a new arrangement and a new state item.
        PackingSession<?> ps = new PackingSession<>();
        ps.setId(UUID.randomUUID());
        ps.setStateId(UUID.randomUUID());
        ps.setName(sessionName);
        ps.setPackshedId(packingShed.getId());
        ps.setPlanningDate(OffsetDateTime.now());
        ps.setStatus(PackingSessionStatus.PackingSessionPlanned);
        // The bonus structure is carried over from the previous session when it has one; otherwise
        // a new empty structure is used.
        ps.setBonusStructure(previous != null && previous.getBonusStructure() != null ? previous.getBonusStructure()
                : new PackingSessionBonusStructureDTO());
        ps.getReportName(true);
        store(ps.getId(), ps, system);
        // Without a farm the session is still stored, but no shed entry records it.
        if (farm != null) {
            updateFarmPackingSessionMetaData(farm, packingShed, ps.getReportName(), ps);
        }
        return ps;
    }

    @Override
    public void updateFarmPackingSessionMetaData(Farm<?> farm, PackingShed<?> packingShed, String reportName, PackingSession<?> packingSession) {
        // A fresh entry is built on each call, starting with empty completed steps.
        PackingSessionMetaData entry = new PackingSessionMetaData()
                .setPackingSessionId(packingSession.getId())
                .setPackingSessionName(packingSession.getName())
                .setReportName(reportName)
                .setPackingSessionPlanningDate(packingSession.getPlanningDate())
                .setPackingSessionStartDate(packingSession.getStartDate())
                .setPackingSessionEndDate(packingSession.getEndDate())
                .setStatus(packingSession.getStatus())
                .setSteps(new PackingSessionCompletedSteps());
        if (packingSession.getPlanningDate() != null) {
            // The season is the year of the planning date; without a planning date it stays unset
            // unless an old entry supplies one.
            entry.setPackingSessionSeason(packingSession.getPlanningDate().getYear());
        }
        // An existing entry keeps its season and completed steps.
        packingShed.getPackingSessionMetaData().stream().filter(entry::equals).findFirst().ifPresent(old -> {
            entry.setSteps(old.getSteps() == null ? entry.getSteps() : old.getSteps());
            entry.setPackingSessionSeason(old.getPackingSessionSeason() == null ? entry.getPackingSessionSeason() : old.getPackingSessionSeason());
        });
        // Removing the equal entry and then adding puts the fresh entry in its place.
        packingShed.getPackingSessionMetaData().remove(entry);
        packingShed.getPackingSessionMetaData().add(entry);
        // The whole farm is written again with no system, and its cache entry is replaced.
        farms.store(farm.getId(), farm, null);
    }

    @Override
    public void updateNewSessionAssignedTimesheets(PackingSession<?> packingSession, ISystems<?, ?> system, UUID... identityToken) {
        // Timesheets open at the current moment, not at the session's start date.
        timesheets.openForLoggedInStaff(packingSession, OffsetDateTime.now(), system);
    }

    /** Refreshes the session's entry on its shed, when the farm holds that shed. */
    private void updateShedEntry(Farm<?> farm, PackingSession<?> ps) {
        // When the farm does not hold the session's shed, nothing is updated.
        PackingShed<?> shed = farm == null ? null : farm.getPackingShed(ps.getPackshedId());
        if (shed != null) {
            updateFarmPackingSessionMetaData(farm, shed, ps.getReportName(), ps);
        }
    }

    private PackingSession<?> require(PackingSession<?> packingSession, UUID packingSessionId) {
        // A given session takes precedence over the id.
        PackingSession<?> ps = packingSession != null ? packingSession : load(packingSessionId);
        if (ps == null) {
            throw new IllegalArgumentException("No packing session " + packingSessionId);
        }
        return ps;
    }

    /** The ISO date-time (with or without offset, the latter read in the server's zone); now when it is not one. */
    static OffsetDateTime parseDate(String date) {
        if (date != null) {
            try {
                // A value with an offset is taken as is. One without an offset gets the server
                // zone's offset for that moment.
                return OffsetDateTime.parse(date);
            } catch (DateTimeParseException notOffset) {
                try {
                    return LocalDateTime.parse(date, DateTimeFormatter.ISO_DATE_TIME).atZone(ZoneId.systemDefault()).toOffsetDateTime();
                } catch (DateTimeParseException notDate) {
                    // An unparsable value, like a null one, falls through and ends the session
                    // now.
                    log.debug("End date '{}' is not a date-time, ending now", date);
                }
            }
        }
        return OffsetDateTime.now();
    }
}
