/*
 * JNDI initial context factory of the stand-in PI system: name it in the JNDI settings
 * (java.naming.factory.initial) with java.naming.provider.url host:port of a started
 * PiStandInSystem. Stands in for the SAP NetWeaver naming client, which no registry serves.
 */
package standin.pi;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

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
        PiStandInSystem system = PiStandInSystem.at((String) env.get(Context.PROVIDER_URL));
        Object principal = env.get(Context.SECURITY_PRINCIPAL);
        PiStandInSystem.User user = system.authenticate(principal, env.get(Context.SECURITY_CREDENTIALS));
        Session session = new Session(system, principal.toString(), user, env);
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[]{Context.class}, (proxy, method, args) -> session.invoke(proxy, method, args));
    }

    /**
     * The state of one context: its environment and the applications a session was opened for.
     */
    private static final class Session {

        private final PiStandInSystem system;
        private final String userName;
        private final PiStandInSystem.User user;
        private final Hashtable<Object, Object> environment;
        private final Set<String> openApplications = new HashSet<>();
        private boolean closed;

        private Session(PiStandInSystem system, String userName, PiStandInSystem.User user, Hashtable<Object, Object> environment) {
            this.system = system;
            this.userName = userName;
            this.user = user;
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
                case "toString" -> "stand-in PI context at " + system.getAddress() + " for " + userName;
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                default -> throw new OperationNotSupportedException(method.getName() + " is not supported by the stand-in");
            };
        }

        private Object lookup(String name) throws NamingException {
            if (closed) {
                throw new NamingException("The context is closed");
            }
            if (system.registry(name) != null) {
                if (!user.applications().contains(name)) {
                    throw new NoPermissionException(userName + " may not use " + name);
                }
                openApplications.add(name);
                return name;
            }
            if (name.endsWith(BEAN_SUFFIX)) {
                String application = name.substring(0, name.length() - BEAN_SUFFIX.length());
                XiObjectStore store = system.registry(application);
                if (store != null) {
                    if (!openApplications.contains(application)) {
                        throw new NoPermissionException("No session for " + application + " is open on this context");
                    }
                    return new StandInObjectAccessBean.Home(store, userName);
                }
            }
            throw new NameNotFoundException(name + " is not bound at " + system.getAddress());
        }
    }
}
