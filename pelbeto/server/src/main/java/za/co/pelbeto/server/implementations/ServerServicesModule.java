/*
 * Configures Guice so each of the server's seven service implementations exists once per injector
 * and is handed out for its interface keys; the concrete classes carry the singleton scope, and
 * every interface key is a linked binding onto one of them.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.ISessionLineService;
import za.co.pelbeto.server.services.ISessionMetaDataService;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.server.services.IStationService;

/**
 * Binds each service, under its raw class key and its wildcard key, to one shared instance.
 */
public class ServerServicesModule extends AbstractModule {
    @Override
    protected void configure() {
        // Scoping the concrete classes, not the interface keys, is what makes the raw and wildcard
        // keys below resolve to one shared object, since both of them link to the same class.
        for (Class<?> service : new Class<?>[]{FarmService.class, PackingSessionService.class, StationService.class, SessionLineService.class,
                SessionMetaDataService.class, StaffService.class, StaffTimesheetService.class}) {
            bind(service).in(Singleton.class);
        }
        bind(IFarmService.class).to(FarmService.class);
        // Guice treats IFarmService and IFarmService<?> as different keys, so fields declared with
        // the wildcard, as in DefaultListener, need this second binding; each pair below follows
        // the same pattern.
        bind(new TypeLiteral<IFarmService<?>>() {}).to(FarmService.class);
        bind(IPackingSessionService.class).to(PackingSessionService.class);
        bind(new TypeLiteral<IPackingSessionService<?>>() {}).to(PackingSessionService.class);
        bind(IStationService.class).to(StationService.class);
        bind(new TypeLiteral<IStationService<?>>() {}).to(StationService.class);
        bind(ISessionLineService.class).to(SessionLineService.class);
        bind(new TypeLiteral<ISessionLineService<?>>() {}).to(SessionLineService.class);
        bind(IStaffService.class).to(StaffService.class);
        bind(new TypeLiteral<IStaffService<?>>() {}).to(StaffService.class);
        bind(IStaffTimesheetService.class).to(StaffTimesheetService.class);
        bind(new TypeLiteral<IStaffTimesheetService<?>>() {}).to(StaffTimesheetService.class);
        bind(ISessionMetaDataService.class).to(SessionMetaDataService.class);
    }
}
