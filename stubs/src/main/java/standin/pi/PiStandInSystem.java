/*
 * Plain stand-in of an SAP PI/PO Java stack for the object access EJB client stand-ins
 * (com.sap.aii.ib.*): the real system is a host that can't be had here. It lives in this JVM under
 * the address host:port that the JNDI settings name, and answers from the users and objects stored
 * in it.
 */
package standin.pi;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.AuthenticationException;

/**
 * A stand-in PI system with its users and the objects of its two registries.
 */
public final class PiStandInSystem {

    public static final String DIRECTORY_APPLICATION = "sap.com/com.sap.xi.directory";
    public static final String REPOSITORY_APPLICATION = "sap.com/com.sap.xi.repository";

    private static final Map<String, PiStandInSystem> RUNNING = new ConcurrentHashMap<>();

    private final String address;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, XiObjectStore> registries = Map.of(
        DIRECTORY_APPLICATION, new XiObjectStore(),
        REPOSITORY_APPLICATION, new XiObjectStore()
    );

    private PiStandInSystem(String address) {
        this.address = address;
    }

    /**
     * Starts an empty system reachable at host:port, replacing one started there before.
     */
    public static PiStandInSystem start(String host, int port) {
        PiStandInSystem system = new PiStandInSystem(host + ":" + port);
        RUNNING.put(system.address, system);
        return system;
    }

    public void stop() {
        RUNNING.remove(address, this);
    }

    /**
     * The system started at the address in this JVM, or null.
     */
    static PiStandInSystem running(String address) {
        return address == null ? null : RUNNING.get(address);
    }

    /**
     * Adds a user who may open sessions for the given applications (e.g. {@link #DIRECTORY_APPLICATION}).
     */
    public void addUser(String name, String password, String... applications) {
        users.put(name, new User(password, Set.of(applications)));
    }

    public XiObjectStore directory() {
        return registries.get(DIRECTORY_APPLICATION);
    }

    public XiObjectStore repository() {
        return registries.get(REPOSITORY_APPLICATION);
    }

    /**
     * Whether the user may open sessions for the application.
     */
    boolean mayUse(String userName, String application) {
        User user = users.get(userName);
        return user != null && user.applications().contains(application);
    }

    XiObjectStore registry(String application) {
        return registries.get(application);
    }

    User authenticate(Object principal, Object credentials) throws AuthenticationException {
        User user = principal == null ? null : users.get(principal.toString());
        if (user == null || credentials == null || !user.password().equals(credentials.toString())) {
            throw new AuthenticationException("Wrong user or password for " + principal + " at " + address);
        }
        return user;
    }

    String getAddress() {
        return address;
    }

    record User(String password, Set<String> applications) {
    }
}
