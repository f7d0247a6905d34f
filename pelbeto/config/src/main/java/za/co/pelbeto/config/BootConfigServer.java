package za.co.pelbeto.config;

/**
 * Start-up settings of the packing-shed servers.
 */
public final class BootConfigServer {
    /** The enterprise the data warehouse keeps this program's records under. */
    public static String applicationName = "PelbeTo";

    private BootConfigServer() {
    }
}
