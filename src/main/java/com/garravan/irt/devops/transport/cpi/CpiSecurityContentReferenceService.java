/*
 * Finds the security material (user credentials, OAuth2 client credentials and keystore entries)
 * that an integration flow's receiver adapters refer to, and reports the references that the
 * agent's tenant does not hold. getSecurityContentReferences parses the flow's stored BPMN XML
 * into a de-duplicated list of references. getSecurityContentReferenceStorage fetches the tenant's
 * existing content through the agent's request context and indexes it by name.
 * checkSecurityContentReferences takes these two results and returns the references with no match.
 * The two private helpers hold the per-adapter rules for which property names a credential or key
 * alias.
 */
package com.garravan.irt.devops.transport.cpi;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.SecurityContentClient;
import com.garravan.integration.cpi.entity.security.KeystoreEntry;
import com.garravan.integration.cpi.entity.security.OAuth2ClientCredentials;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.integration.cpi.entity.security.UserCredentials;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.SecurityContentReference;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.IFlowBpmnModelInstance;
import com.garravan.irt.common.model.enumeration.SecurityContentReferenceType;
import com.garravan.irt.cpi.integration.util.CpiIFlowUtils;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.devops.transport.dto.SecurityContentReferenceStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.MessageFlow;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class CpiSecurityContentReferenceService {

    private final AgentDao agentDao;

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final RequestContextCreationService requestContextCreationService;

    private final SecurityContentClient securityContentClient;

    /**
     * Makes three separate client calls with one request context built from the agent, so the
     * snapshot reflects the tenant at call time and is meant to be reused across many checks.
     */
    public SecurityContentReferenceStorage getSecurityContentReferenceStorage(String agentId, boolean batchMode) {
        Agent agent = agentDao.getById(agentId, batchMode);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        List<UserCredentials> userCredentialsList = securityContentClient.getUserCredentialsList(requestContext);
        List<KeystoreEntry> keystoreEntryList = securityContentClient.getKeystoreEntryList(requestContext);
        List<OAuth2ClientCredentials> oAuth2ClientCredentialsList = securityContentClient.getOAuth2ClientCredentialsList(requestContext);

        // User and OAuth2 credentials are keyed by getName, while keystore entries are keyed by
        // alias, because references to keystore entries carry the alias as their name.
        Map<String, UserCredentials> nameToUserCredentialsMap = Utils.buildIdToObjectMap(userCredentialsList, SecurityContent::getName);
        Map<String, KeystoreEntry> nameToKeystoreEntryMap = Utils.buildIdToObjectMap(keystoreEntryList, KeystoreEntry::getAlias);
        Map<String, OAuth2ClientCredentials> nameToOauthClientCredentialsMap = Utils.buildIdToObjectMap(oAuth2ClientCredentialsList, SecurityContent::getName);

        return new SecurityContentReferenceStorage(
            nameToUserCredentialsMap,
            nameToKeystoreEntryMap,
            nameToOauthClientCredentialsMap
        );
    }

    public List<SecurityContentReference> checkSecurityContentReferences(
        List<SecurityContentReference> securityContentReferences,
        SecurityContentReferenceStorage securityContentReferenceStorage
    ) {
        Map<String, UserCredentials> nameToUserCredentialsMap = securityContentReferenceStorage.getNameToUserCredentialsMap();
        Map<String, KeystoreEntry> nameToKeystoreEntryMap = securityContentReferenceStorage.getNameToKeystoreEntryMap();
        Map<String, OAuth2ClientCredentials> nameToOauthClientCredentialsMap = securityContentReferenceStorage.getNameToOauthClientCredentialsMap();
        List<SecurityContentReference> notFoundSecurityContentReferences = new ArrayList<>();
        // The result keeps the input order, and a reference is added at most once per occurrence
        // in the input list.
        for (SecurityContentReference securityContentReference : securityContentReferences) {
            // References flagged as resolved at runtime cannot be checked against stored content,
            // so they are skipped and never reported as missing.
            if (securityContentReference.isResolvedAtRuntime()) {
                log.debug("Skipping security content reference '{}': value is resolved at runtime.", securityContentReference.getName());
                continue;
            }

            Object foundSecurityContentReference;
            // USER_CREDENTIALS falls back to the OAuth2 map, OAUTH2_CLIENT_CREDENTIALS checks only
            // the OAuth2 map, and every other type, including KEYSTORE_ENTRY, is looked up by
            // alias. For example, a USER_CREDENTIALS reference "Creds1" that exists only as OAuth2
            // client credentials counts as found.
            if (SecurityContentReferenceType.USER_CREDENTIALS.equals(securityContentReference.getType())) {
                foundSecurityContentReference = nameToUserCredentialsMap.get(securityContentReference.getName());
                // Credential names in adapter properties may also refer to OAuth2 client credentials.
                if (foundSecurityContentReference == null) {
                    foundSecurityContentReference = nameToOauthClientCredentialsMap.get(securityContentReference.getName());
                }
            } else if (SecurityContentReferenceType.OAUTH2_CLIENT_CREDENTIALS.equals(securityContentReference.getType())) {
                foundSecurityContentReference = nameToOauthClientCredentialsMap.get(securityContentReference.getName());
            } else {
                foundSecurityContentReference = nameToKeystoreEntryMap.get(securityContentReference.getName());
            }
            if (foundSecurityContentReference == null) {
                notFoundSecurityContentReferences.add(securityContentReference);
            }
        }
        return notFoundSecurityContentReferences;
    }

    public List<SecurityContentReference> getSecurityContentReferences(TrackedObject trackedObject, boolean batchMode) {
        // A set is used so that a credential shared by several message flows is reported once, as
        // judged by SecurityContentReference equality; the returned list order is therefore
        // unspecified.
        Set<SecurityContentReference> securityContentReferences = new HashSet<>();
        // Any failure, including a missing payload, decompression, or BPMN parsing, is wrapped in
        // a single ApplicationException, so callers do not see partial results.
        try {
            BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), trackedObject.getOrganizationId(), batchMode);
            // The payload is decompressed before getPayload is read, so the BPMN parser receives
            // the decompressed bytes.
            payload.decompress();

            byte[] bpmnModelXml = payload.getPayload();
            BpmnModelInstance modelInstance = IFlowBpmnModelInstance.create(bpmnModelXml).getModelInstance();

            Collection<MessageFlow> messageFlows = modelInstance.getModelElementsByType(MessageFlow.class);
            for (MessageFlow messageFlow : messageFlows) {
                Map<String, String> properties = CpiIFlowUtils.getProperties(messageFlow, modelInstance);

                String direction = properties.get("direction");
                // Only flows whose direction is exactly "Receiver" are inspected; sender flows and
                // flows without a direction property contribute nothing.
                if ("Receiver".equals(direction)) {

                    String credentialName = getCredentialName(properties);
                    if (StringUtils.isNotBlank(credentialName)) {
                        // Only the exact literal "{{oauthCreds}}" is typed as OAuth2 client
                        // credentials; every other non-blank name, including other braced values,
                        // is typed as user credentials and is checked later with the OAuth2
                        // fallback.
                        if (credentialName.equals("{{oauthCreds}}")) {
                            securityContentReferences.add(new SecurityContentReference(credentialName, SecurityContentReferenceType.OAUTH2_CLIENT_CREDENTIALS));
                        } else {
                            securityContentReferences.add(new SecurityContentReference(credentialName, SecurityContentReferenceType.USER_CREDENTIALS));
                        }
                    }

                    // A single flow can yield both a credential reference and a keystore
                    // reference, because the two lookups are independent.
                    String keystoreEntryName = getKeystoreEntryName(properties);
                    if (StringUtils.isNotBlank(keystoreEntryName)) {
                        securityContentReferences.add(new SecurityContentReference(keystoreEntryName, SecurityContentReferenceType.KEYSTORE_ENTRY));
                    }
                }
            }
        } catch (Exception ex) {
            throw new ApplicationException("Cannot get security content references: ", ex);
        }

        return new ArrayList<>(securityContentReferences);
    }

    private String getCredentialName(Map<String, String> properties) {
        String componentType = properties.get("ComponentType");
        // A switch on a null String throws NullPointerException, so adapters without ComponentType
        // are treated as having no credential.
        if (componentType == null) {
            return null;
        }
        // Each adapter type names its credential property differently; any type not listed reads
        // "credentialName", which may be absent and then yields null.
        switch (componentType) {
            case "HCIOData":
            case "ODC":
            case "SuccessFactors":
                return properties.get("alias");
            case "LDAP":
                return properties.get("ldapCredentialName");
            case "Mail":
                return properties.get("user");
            case "OpenConnectors":
                return properties.get("openConnectorAlias");
            case "SFTP":
                String authentication = properties.get("authentication");
                // For SFTP with user/password authentication the credential is in credential_name;
                // with public key authentication username is a plain login name, not a credential,
                // so there is none; any other authentication value, or none, reads username.
                if ("user_password".equals(authentication)) {
                    return properties.get("credential_name");
                } else if ("public_key".equals(authentication)) {
                    return null;
                } else {
                    return properties.get("username");
                }
            case "XI":
                return properties.get("BasicAuthCredentialName");
            default:
                return properties.get("credentialName");
        }
    }

    private String getKeystoreEntryName(Map<String, String> properties) {
        String componentType = properties.get("ComponentType");
        // As in getCredentialName, this guards the string switch against a null ComponentType.
        if (componentType == null) {
            return null;
        }
        switch (componentType) {
            case "AS4":
                String authenticationType = properties.get("authenticationType");
                // For AS4, only authenticationType "saml" reads samlAlias; any other value, or
                // none, reads authPrivateKeyAlias. Every other adapter type reads privateKeyAlias.
                if ("saml".equals(authenticationType)) {
                    return properties.get("samlAlias");
                } else {
                    return properties.get("authPrivateKeyAlias");
                }
            default:
                return properties.get("privateKeyAlias");
        }
    }
}
