/*
 * Starts the stand-ins of stubs/, the hosts the program talks to that can't be had here, each on
 * its own port on 127.0.0.1 (README, "Stand-ins"). Not a stand-in itself.
 */
package standin;

import java.io.IOException;

import lombok.Getter;

import standin.cpi.CpiTenantApis;
import standin.cpi.CpiTenantStandIn;

/**
 * The running stand-ins. {@link #main} starts them on the ports the system properties
 * standin.*.port name (defaults in the README); the job tests start them on free ports.
 */
@Getter
public final class StandIns {

    private final CpiTenantStandIn cpiTenant;

    private StandIns(boolean anyPort) throws IOException {
        cpiTenant = CpiTenantStandIn.start(port(anyPort, "cpi", 8093));
        CpiTenantApis.register(cpiTenant);
    }

    /**
     * Starts every stand-in; anyPort: on free ports instead of the configured ones.
     */
    public static StandIns start(boolean anyPort) throws IOException {
        return new StandIns(anyPort);
    }

    public static void main(String[] args) throws IOException {
        StandIns standIns = start(false);
        System.out.println("Cloud Integration tenant stand-in on 127.0.0.1:" + standIns.getCpiTenant().port());
    }

    private static int port(boolean anyPort, String name, int defaultPort) {
        return anyPort ? 0 : Integer.getInteger("standin." + name + ".port", defaultPort);
    }
}
