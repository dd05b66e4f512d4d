/*
 * Plain stand-in of an SAP ABAP system for the SAP JCo stand-ins (com.sap.conn.jco): the real system
 * is a host that can't be had here. It lives in this JVM under the host and system number that a
 * destination names (jco.client.ashost, jco.client.sysnr), with its users and function modules.
 */
package standin.jco;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in ABAP system: its users and the repository of function modules it runs.
 */
public final class RfcStandInSystem {

    private static final Map<String, RfcStandInSystem> RUNNING = new ConcurrentHashMap<>();

    private final String address;
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final JCoRepository repository = new JCoRepository();

    private RfcStandInSystem(String address) {
        this.address = address;
    }

    /**
     * Starts an empty system at host and system number, replacing one started there before.
     */
    public static RfcStandInSystem start(String host, String systemNumber) {
        RfcStandInSystem system = new RfcStandInSystem(address(host, systemNumber));
        RUNNING.put(system.address, system);
        return system;
    }

    public static RfcStandInSystem at(String host, String systemNumber) throws JCoException {
        RfcStandInSystem system = RUNNING.get(address(host, systemNumber));
        if (system == null) {
            throw new JCoException("Partner " + address(host, systemNumber) + " not reached");
        }
        return system;
    }

    public void stop() {
        RUNNING.remove(address, this);
    }

    public void addUser(String name, String password) {
        users.put(name, password);
    }

    public void logon(String user, String password) throws JCoException {
        if (user == null || !Objects.equals(users.get(user), password)) {
            throw new JCoException("Name or password is incorrect for " + user + " at " + address);
        }
    }

    public JCoRepository getRepository() {
        return repository;
    }

    public void execute(JCoFunction function) throws JCoException {
        if (!repository.contains(function.getName())) {
            throw new JCoException("Function " + function.getName() + " not found at " + address);
        }
        function.getModule().execute(function.getImportParameterList(), function.getExportParameterList());
    }

    private static String address(String host, String systemNumber) {
        return host + "/" + (systemNumber == null ? "00" : systemNumber);
    }
}
