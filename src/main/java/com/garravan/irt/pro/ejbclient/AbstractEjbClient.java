package com.garravan.irt.pro.ejbclient;

import com.garravan.irt.common.model.Agent;
import com.sap.aii.ib.core.login.LoginServiceException;
import com.sap.aii.ib.core.login.UserAuthenticationException;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;

/**
 * Base of the clients of the PI/PO remote EJBs. Opens a JNDI context on the agent's P4 host and
 * port for the agent's user, with the naming client named by the setting
 * {@code irt.pro.ejb.initial-context-factory}, and opens the user's session for a registry on it.
 */
@Slf4j
public abstract class AbstractEjbClient {

    protected static final String INTEGRATION_DIRECTORY_APPLICATION = "sap.com/com.sap.xi.directory";
    protected static final String ENTERPRISE_SERVICE_REPOSITORY_APPLICATION = "sap.com/com.sap.xi.repository";

    @Setter
    @Value("${irt.pro.ejb.initial-context-factory}")
    private String initialContextFactory;

    /**
     * The P4 host falls back to the agent's host when it is not given separately.
     */
    protected InitialContext getInitialContext(Agent agent) throws NamingException {
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        String host = StringUtils.defaultIfBlank(additionalData.getJmsHost(), agent.getHost());
        Hashtable<String, Object> environment = new Hashtable<>();
        if (initialContextFactory != null) {
            environment.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
        }
        environment.put(Context.PROVIDER_URL, host + ":" + additionalData.getJmsPort());
        if (agent.getUsername() != null) {
            environment.put(Context.SECURITY_PRINCIPAL, agent.getUsername());
        }
        if (agent.getPassword() != null) {
            environment.put(Context.SECURITY_CREDENTIALS, agent.getPassword());
        }
        log.debug("#getInitialContext: agent={}, providerUrl={}", agent.getSystemId(), environment.get(Context.PROVIDER_URL));
        return new InitialContext(environment);
    }

    protected void getSessionForIntegrationDirectoryEjbInterfaces(InitialContext initialContext) throws NamingException, LoginServiceException, UserAuthenticationException {
        openSession(initialContext, INTEGRATION_DIRECTORY_APPLICATION);
    }

    protected void getSessionForEnterpriseServiceRepositoryEjbInterfaces(InitialContext initialContext) throws NamingException, LoginServiceException, UserAuthenticationException {
        openSession(initialContext, ENTERPRISE_SERVICE_REPOSITORY_APPLICATION);
    }

    /**
     * Looking the application up on the context opens the context user's session for it; the
     * application's beans are then looked up on the same context.
     */
    private void openSession(InitialContext initialContext, String application) throws NamingException, LoginServiceException, UserAuthenticationException {
        Object user = initialContext.getEnvironment().get(Context.SECURITY_PRINCIPAL);
        if (user == null) {
            throw new UserAuthenticationException("No user to open a session for " + application, null);
        }
        try {
            initialContext.lookup(application);
        } catch (NoPermissionException ex) {
            throw new UserAuthenticationException(String.format("User %s may not use %s", user, application), ex);
        } catch (NameNotFoundException ex) {
            throw new LoginServiceException(String.format("%s is not available for a session", application), ex);
        }
    }
}
