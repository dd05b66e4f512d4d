/*
 * JNDI initial context factory of the stand-in PI system: name it in the JNDI settings
 * (java.naming.factory.initial) with java.naming.provider.url host:port of a started
 * PiStandInSystem. Stands in for the SAP NetWeaver naming client, which no registry serves.
 */
package standin.pi;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Opens a context on the stand-in system for the user in the environment. Looking up an
 * application name (e.g. {@code sap.com/com.sap.xi.directory}) opens the user's session for it on
 * this context; the application's {@code /ObjectAccessBean} can then be looked up on the same
 * context.
 */
public class StandInInitialContextFactory implements InitialContextFactory {

    private static final String BEAN_SUFFIX = "/ObjectAccessBean";

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        Hashtable<Object, Object> env = new Hashtable<>(environment);
        String address = (String) env.get(Context.PROVIDER_URL);
        Object principal = env.get(Context.SECURITY_PRINCIPAL);
        Object credentials = env.get(Context.SECURITY_CREDENTIALS);
        PiStandInSystem system = PiStandInSystem.running(address);
        Registries registries;
        if (system == null) {
            // no system in this JVM: the PI stand-in's process at the address answers over HTTP
            registries = RemoteObjectAccess.logon(address, principal, credentials);
        } else {
            PiStandInSystem.User user = system.authenticate(principal, credentials);
            registries = application -> {
                XiObjectStore store = system.registry(application);
                if (store != null && !user.applications().contains(application)) {
                    throw new NoPermissionException(principal + " may not use " + application);
                }
                return store;
            };
        }
        Session session = new Session(address, principal.toString(), registries, env);
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[]{Context.class}, (proxy, method, args) -> session.invoke(proxy, method, args));
    }

    /**
     * The state of one context: its environment and the applications a session was opened for.
     */
    private static final class Session {

        private final String address;
        private final String userName;
        private final Registries registries;
        private final Hashtable<Object, Object> environment;
        private final Map<String, ObjectAccess> openApplications = new HashMap<>();
        private boolean closed;

        private Session(String address, String userName, Registries registries, Hashtable<Object, Object> environment) {
            this.address = address;
            this.userName = userName;
            this.registries = registries;
            this.environment = environment;
        }

        private Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            return switch (method.getName()) {
                case "lookup" -> lookup(String.valueOf(args[0]));
                case "close" -> {
                    closed = true;
                    openApplications.clear();
                    yield null;
                }
                case "getEnvironment" -> new Hashtable<>(environment);
                case "addToEnvironment" -> environment.put(args[0], args[1]);
                case "removeFromEnvironment" -> environment.remove(args[0]);
                case "getNameInNamespace" -> "";
                case "toString" -> "stand-in PI context at " + address + " for " + userName;
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                default -> throw new OperationNotSupportedException(method.getName() + " is not supported by the stand-in");
            };
        }

        private Object lookup(String name) throws NamingException {
            if (closed) {
                throw new NamingException("The context is closed");
            }
            ObjectAccess registry = registries.open(name);
            if (registry != null) {
                openApplications.put(name, registry);
                return name;
            }
            if (name.endsWith(BEAN_SUFFIX)) {
                String application = name.substring(0, name.length() - BEAN_SUFFIX.length());
                ObjectAccess store = openApplications.get(application);
                if (store != null) {
                    return new StandInObjectAccessBean.Home(store, userName);
                }
                if (registries.open(application) != null) {
                    throw new NoPermissionException("No session for " + application + " is open on this context");
                }
            }
            throw new NameNotFoundException(name + " is not bound at " + address);
        }
    }

    /**
     * The registries of a PI system for the user of a context.
     */
    interface Registries {

        /**
         * The object access of the application's registry, null when the name is no application.
         */
        ObjectAccess open(String application) throws NamingException;
    }
}
