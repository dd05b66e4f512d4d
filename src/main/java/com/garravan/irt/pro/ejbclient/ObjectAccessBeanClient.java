/*
 * Makes single remote calls to an object-access session bean on the server described by an Agent,
 * either to resolve an object key, to read an object, to open it for edit, or to update it. Each
 * public method opens its own JNDI InitialContext for the agent, obtains a remote bean through
 * getObjectAccessRemote, makes exactly one call, and closes the context in a finally block, so no
 * connection state is kept between calls. getObjectAccessRemote first runs a session method
 * inherited from AbstractEjbClient for the chosen registry, then looks up the home interface and
 * creates the remote. Every failure, including the IllegalArgumentException thrown for an
 * unsupported registry or object type, is caught and rethrown as RemoteEjbAccessException carrying
 * the agent's system id and the root cause.
 */
package com.garravan.irt.pro.ejbclient;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.pro.exception.RemoteEjbAccessException;
import com.sap.aii.ib.bom.gen.XiKey;
import com.sap.aii.ib.bom.gen.XiObject;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.bom.gen.XiTypeId;
import com.sap.aii.ib.bom.text.LanguageSettings;
import com.sap.aii.ib.core.login.LoginServiceException;
import com.sap.aii.ib.core.login.UserAuthenticationException;
import com.sap.aii.ib.core.oa.ObjectAccessException;
import com.sap.aii.ib.core.oa.WarnMessageOptionNonInteractive;
import com.sap.aii.ib.core.oa.XiObjectRetValContainer;
import com.sap.aii.ib.sbeans.oa.ObjectAccessHome;
import com.sap.aii.ib.sbeans.oa.ObjectAccessRemote;
import com.sap.guid.GUID;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;

import tools.jackson.databind.ObjectMapper;

@Slf4j
public class ObjectAccessBeanClient extends AbstractEjbClient {

    /**
     * Gets XiKey for the object
     */
    public XiKey getXiKey(String objectId, TrackedObjectType objectType, Agent agent) {
        log.debug("getXiKey(String objectId, TrackedObjectType objectType, Agent agent): {}, {}, {}", objectId, objectType, agent);
        // Starts as null so the finally block can skip closing when getInitialContext itself
        // throws.
        InitialContext initialContext = null;
        try {
            initialContext = getInitialContext(agent);
            // The registry comes from the tracked object type, so one call both selects the
            // directory or repository bean and rejects types that belong to neither.
            ObjectAccessRemote objectAccessRemote = getObjectAccessRemote(objectType.registryType(), initialContext);
            // An id containing a hyphen is parsed with parseGUID, and an id without one is parsed
            // with parseHexGUID, so callers may pass either textual form.
            GUID objectIdGuid = objectId.contains("-") ? GUID.parseGUID(objectId) : GUID.parseHexGUID(objectId);
            // getXiTypeIdByObjectType runs only after the remote bean has been created, so an
            // unmapped object type still costs a login and a lookup before it fails.
            return objectAccessRemote.getXiKey(objectIdGuid, getXiTypeIdByObjectType(objectType));
        } catch (Exception ex) {
            // The root cause Throwable itself is formatted here, so the message shows its class
            // and text; edit and update use only the root cause message instead.
            throw new RemoteEjbAccessException(
                String.format(
                    "Error occurred while fetching XiKey for object %s from agent %s: %s",
                    objectId,
                    agent.getSystemId(),
                    ExceptionUtils.getRootCause(ex)
                ),
                ex
            );
        } finally {
            // Runs on both the success and the failure path, after the return value or the wrapped
            // exception has already been produced.
            closeInitialContext(initialContext);
        }
    }

    /**
     * Reads definition of the object
     */
    public XiObjectRetValContainer read(XiReference objectReference, RegistryType registryType, Agent agent) {
        log.debug("read(XiReference objectReference, RegistryType registryType, Agent agent): ..., {}, {}", registryType, agent);
        InitialContext initialContext = null;
        try {
            initialContext = getInitialContext(agent);
            ObjectAccessRemote objectAccessRemote = getObjectAccessRemote(registryType, initialContext);
            // The object is read with the master language settings rather than any user-specific
            // language.
            return objectAccessRemote.read(objectReference, LanguageSettings.MASTER_LANGUAGE);
        } catch (Exception ex) {
            throw new RemoteEjbAccessException(
                String.format(
                    "Error occurred while reading object from agent %s: %s",
                    agent.getSystemId(),
                    ExceptionUtils.getRootCause(ex)
                ),
                ex
            );
        } finally {
            closeInitialContext(initialContext);
        }
    }

    /**
     * Opens object for edit on the remote system
     */
    public XiObjectRetValContainer edit(
        XiReference objectReference,
        RegistryType registryType,
        Agent agent
    ) {
        log.debug("edit(XiReference objectReference, RegistryType registryType, Agent agent): ..., {}, {}", registryType, agent);
        InitialContext initialContext = null;
        try {
            initialContext = getInitialContext(agent);
            ObjectAccessRemote objectAccessRemote = getObjectAccessRemote(registryType, initialContext);
            // A fresh WarnMessageOptionNonInteractive is passed on each call; the returned
            // container is handed back unchanged to the caller.
            return objectAccessRemote.edit(objectReference, new WarnMessageOptionNonInteractive());
        } catch (Exception ex) {
            // Computed before the message is built; for anything other than ObjectAccessException
            // it is an empty string, so the message then ends with an empty "Nested information"
            // line.
            String nestedInformation = extractNestedInformation(ex);

            throw new RemoteEjbAccessException(
                String.format(
                    "Error occurred while opening object for edit on agent %s: %s. Nested information:\n%s",
                    agent.getSystemId(),
                    ExceptionUtils.getRootCauseMessage(ex),
                    nestedInformation
                ),
                ex
            );
        } finally {
            closeInitialContext(initialContext);
        }
    }

    /**
     * Updates the object on the remote system
     */
    public XiObjectRetValContainer update(
        XiObject xiObject,
        GUID changelistId,
        RegistryType registryType,
        Agent agent
    ) {
        log.debug("update(XiObject xiObject, GUID changelistId, RegistryType registryType, Agent agent): ..., {}, {}, {}", changelistId, registryType, agent);
        InitialContext initialContext = null;
        try {
            initialContext = getInitialContext(agent);
            ObjectAccessRemote objectAccessRemote = getObjectAccessRemote(registryType, initialContext);
            // The changelist id is passed through unchanged; this client does not create or check
            // it.
            return objectAccessRemote.update(xiObject, changelistId, new WarnMessageOptionNonInteractive());
        } catch (Exception ex) {
            // Uses the same nested-information extraction as edit, so an ObjectAccessException
            // from the update is reported with its details serialised to JSON.
            String nestedInformation = extractNestedInformation(ex);

            throw new RemoteEjbAccessException(
                String.format(
                    "Error occurred while opening object for edit on agent %s: %s. Nested information:\n%s",
                    agent.getSystemId(),
                    ExceptionUtils.getRootCauseMessage(ex),
                    nestedInformation
                ),
                ex
            );
        } finally {
            closeInitialContext(initialContext);
        }
    }

    /**
     * Never throws. It returns the nested information of an ObjectAccessException serialised as
     * JSON, or "" when the exception is of another type or serialisation fails, logging a warning
     * in the latter case.
     */
    private String extractNestedInformation(Exception ex) {
        String nestedInformation = "";
        if (ex instanceof ObjectAccessException) {
            try {
                // A new Jackson ObjectMapper is created on every failure; the nested information
                // is serialised with default settings.
                nestedInformation = new ObjectMapper().writeValueAsString(((ObjectAccessException) ex).getNestedInformation());
            } catch (Exception innerEx) {
                log.warn("Couldn't parse nested exception information for exception {}: ", ExceptionUtils.getRootCauseMessage(ex), innerEx);
            }
        }
        return nestedInformation;
    }

    /**
     * Checked exceptions from the session step and the lookup are declared rather than handled,
     * and each public caller catches them through its catch of Exception.
     */
    private ObjectAccessRemote getObjectAccessRemote(RegistryType registryType, InitialContext initialContext) throws NamingException, RemoteException, CreateException, LoginServiceException, UserAuthenticationException {
        ObjectAccessRemote objectAccessRemote;
        switch (registryType) {
            case INTEGRATION_DIRECTORY:
                // The session method runs before the lookup for its registry, and its return value
                // is not used; the remote is always obtained from the same context afterwards.
                getSessionForIntegrationDirectoryEjbInterfaces(initialContext);
                objectAccessRemote = getDirectoryObjectAccessRemote(initialContext);
                break;
            case REPOSITORY:
                getSessionForEnterpriseServiceRepositoryEjbInterfaces(initialContext);
                objectAccessRemote = getRepositoryObjectAccessRemote(initialContext);
                break;
            // Any registry type other than the two handled above fails here, before any lookup is
            // attempted.
            default:
                throw new IllegalArgumentException("Unexpected registry: " + registryType);
        }
        return objectAccessRemote;
    }

    /**
     * Tolerates null because getInitialContext may have failed before assigning the context.
     */
    private void closeInitialContext(InitialContext initialContext) {
        if (initialContext != null) {
            try {
                initialContext.close();
            } catch (NamingException ex) {
                // A failure to close is only logged at debug level and swallowed, so it cannot
                // replace the method's return value or the RemoteEjbAccessException already being
                // thrown.
                log.debug("Couldn't close initial context.", ex);
            }
        }
    }

    private ObjectAccessRemote getDirectoryObjectAccessRemote(InitialContext initialContext) throws NamingException, RemoteException, CreateException {
        // The JNDI name differs from the repository one only in its directory or repository
        // segment; create() produces a new remote for this single call.
        ObjectAccessHome objectAccessHome = (ObjectAccessHome) initialContext.lookup(
            "sap.com/com.sap.xi.directory/ObjectAccessBean"
        );
        return objectAccessHome.create();
    }

    private ObjectAccessRemote getRepositoryObjectAccessRemote(InitialContext initialContext) throws NamingException, RemoteException, CreateException {
        ObjectAccessHome objectAccessHome = (ObjectAccessHome) initialContext.lookup(
            "sap.com/com.sap.xi.repository/ObjectAccessBean"
        );
        return objectAccessHome.create();
    }

    /**
     * Maps tracked object types to server type ids, and many of the names differ, for example
     * COMPONENT maps to SERVICE and SENDER_AGREEMENT to INBOUND_BINDING. DIR_FOLDER and FOLDER
     * both map to FOLDER, and any value not listed throws IllegalArgumentException.
     */
    private static XiTypeId getXiTypeIdByObjectType(TrackedObjectType trackedObjectType) {
        switch (trackedObjectType) {
            case CHANNEL:
                return XiTypeId.CHANNEL;
            case ICO:
                return XiTypeId.ALL_IN_ONE;
            case RECEIVER_DETERMINATION:
                return XiTypeId.ROUTING_RELATION;
            case INTERFACE_DETERMINATION:
                return XiTypeId.MAPPING_RELATION;
            case SENDER_AGREEMENT:
                return XiTypeId.INBOUND_BINDING;
            case RECEIVER_AGREEMENT:
                return XiTypeId.OUTBOUND_BINDING;
            case PARTY:
                return XiTypeId.PARTY;
            case COMPONENT:
                return XiTypeId.SERVICE;
            case SYSTEM:
                return XiTypeId.BUSINESS_SYSTEM_EXT_TYPE;
            case SCENARIO:
                return XiTypeId.DIRECTORY_VIEW;
            case PRO_IFLOW:
                return XiTypeId.IFLOW;
            case DIR_FOLDER:
                return XiTypeId.FOLDER;
            case CONTEXT_OBJECTS:
                return XiTypeId.CONTEXT_OBJECT;
            case DATA_TYPE:
                return XiTypeId.DATA_TYPE;
            case DATA_TYPE_ENCHANCEMENT:
                return XiTypeId.DT_ENHANCEMENT;
            case EXTERNAL_DEFINITION:
                return XiTypeId.EXTERNAL_DEFINITION;
            case EXTERNAL_MESSAGE:
                return XiTypeId.EXTERNAL_MESSAGE;
            case FOLDER:
                return XiTypeId.FOLDER;
            case FUNCTION_LIBRARY:
                return XiTypeId.FUNCTION_LIBRARY;
            case FUNCTION_MODULE:
                return XiTypeId.CLASSIC_FUNCTION;
            case IDOC:
                return XiTypeId.CLASSIC_IDOC;
            case IMPORTED_ARCHIVE:
                return XiTypeId.TRANSFORMATION_JAR;
            case ARCHIVE_PROGRAM:
                return XiTypeId.ARCHIVE_PROGRAM;
            case MAPPING_TEMPLATE:
                return XiTypeId.MAPPING_TEMPLATE;
            case MESSAGE_MAPPING:
                return XiTypeId.XI_TRANSFORMATION;
            case OPERATION:
                return XiTypeId.OPERATION;
            case OPERATION_MAPPING:
                return XiTypeId.MAPPING;
            case RFC_MESSAGE:
                return XiTypeId.CLASSIC_FUNCTION_MSG;
            case SERVICE_INTERFACE:
                return XiTypeId.SERVICE_INTERFACE;
            case MESSAGE_TYPE:
                return XiTypeId.MESSAGE_TYPE;
            default:
                throw new IllegalArgumentException("Getting xi type is available only for Directory and Repository objects");
        }
    }
}
