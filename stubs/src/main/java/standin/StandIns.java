/*
 * Starts the stand-ins of stubs/, the hosts the program talks to that can't be had here, each on
 * its own port on 127.0.0.1 (README, "Stand-ins"). Not a stand-in itself.
 */
package standin;

import java.io.IOException;

import lombok.Getter;

import standin.apihub.ApiHubStandIn;
import standin.apim.ApiManagementStandIn;
import standin.cpi.CpiTenantApis;
import standin.cpi.CpiTenantStandIn;
import standin.cpi.RfcProxyIFlow;
import standin.eventmesh.EventMeshStandIn;
import standin.license.LicenseServerStandIn;
import standin.openai.OpenAiStandIn;
import standin.pi.PiHttpStandIn;
import standin.smtp.SmtpStandIn;
import standin.tpm.TpmStandIn;

/**
 * The running stand-ins. {@link #main} starts them on the ports the system properties
 * standin.*.port name (defaults in the README); the job tests start them on free ports.
 */
@Getter
public final class StandIns {

    private final CpiTenantStandIn cpiTenant;
    private final OpenAiStandIn openAi;
    private final LicenseServerStandIn licenseServer;
    private final EventMeshStandIn eventMesh;
    private final SmtpStandIn smtp;
    private final PiHttpStandIn pi;
    private final ApiHubStandIn apiHub;

    private StandIns(boolean anyPort) throws IOException {
        cpiTenant = CpiTenantStandIn.start(port(anyPort, "cpi", 8093));
        apiHub = new ApiHubStandIn();
        cpiTenant.register(TpmStandIn.PREFIX, new TpmStandIn())
            .register(ApiManagementStandIn.PREFIX, new ApiManagementStandIn())
            .register(ApiHubStandIn.PREFIX, apiHub)
            .register(ApiHubStandIn.CATALOG_PREFIX, apiHub)
            .register(RfcProxyIFlow.PATH, new RfcProxyIFlow());
        openAi = OpenAiStandIn.start(port(anyPort, "openai", 8091));
        licenseServer = LicenseServerStandIn.start(port(anyPort, "license", 8092));
        eventMesh = EventMeshStandIn.start(port(anyPort, "eventmesh", 8095));
        smtp = SmtpStandIn.start(port(anyPort, "smtp", 2525));
        CpiTenantApis.register(cpiTenant);
        pi = PiHttpStandIn.start(port(anyPort, "pi", 8094));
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
        System.out.println("OpenAI stand-in on http://127.0.0.1:" + standIns.getOpenAi().port() + "/v1");
        System.out.println("Licence server stand-in on 127.0.0.1:" + standIns.getLicenseServer().port());
        System.out.println("Event Mesh stand-in on http://127.0.0.1:" + standIns.getEventMesh().port());
        System.out.println("SMTP stand-in on 127.0.0.1:" + standIns.getSmtp().port());
        System.out.println("PI/PO system stand-in on 127.0.0.1:" + standIns.getPi().port());
    }

    private static int port(boolean anyPort, String name, int defaultPort) {
        return anyPort ? 0 : Integer.getInteger("standin." + name + ".port", defaultPort);
    }
}
