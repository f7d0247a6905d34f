/**
 * The packing-shed domain as this program's servers share it: farms, sheds, graders and stations, pack
 * instructions, staff, and packing sessions with their results. Open, so Jackson reads and writes the fields.
 */
open module za.co.pelbeto.client {
    requires transitive za.co.pelbeto.config;
    requires transitive za.co.pelbeto.web.dto;
    requires transitive com.guicedee.activitymaster.fsdm.client;
    requires static lombok;

    exports za.co.pelbeto.client;
    exports za.co.pelbeto.client.barcodes;
    exports za.co.pelbeto.client.dashboards;
    exports za.co.pelbeto.client.farms;
    exports za.co.pelbeto.client.graders;
    exports za.co.pelbeto.client.materials;
    exports za.co.pelbeto.client.packinstruction;
    exports za.co.pelbeto.client.packshed;
    exports za.co.pelbeto.client.session;
    exports za.co.pelbeto.client.session.totals;
    exports za.co.pelbeto.client.staff;
}
