package com.garravan.irt.service.agent;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.idp.CustomIdpSigningKeyService;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.nio.charset.StandardCharsets;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * The tool as SAML identity provider of a tenant (web API access mode CUSTOM_IDP): builds the
 * IdP metadata (entity descriptor) the tenant's trust configuration imports.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IdpService {

    private static final String ENTITY_DESCRIPTOR_TEMPLATE = """
        <?xml version="1.0" encoding="UTF-8"?>
        <md:EntityDescriptor xmlns:md="urn:oasis:names:tc:SAML:2.0:metadata" entityID="%s">
            <md:IDPSSODescriptor WantAuthnRequestsSigned="false" protocolSupportEnumeration="urn:oasis:names:tc:SAML:2.0:protocol">
                <md:KeyDescriptor use="signing">
                    <ds:KeyInfo xmlns:ds="http://www.w3.org/2000/09/xmldsig#">
                        <ds:X509Data>
                            <ds:X509Certificate>%s</ds:X509Certificate>
                        </ds:X509Data>
                    </ds:KeyInfo>
                </md:KeyDescriptor>
                <md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress</md:NameIDFormat>
                <md:SingleSignOnService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST" Location="%s"/>
                <md:SingleSignOnService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect" Location="%s"/>
            </md:IDPSSODescriptor>
        </md:EntityDescriptor>
        """;

    private final AgentDao agentDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final AgentModelInitializationService agentModelInitializationService;
    private final CustomIdpSigningKeyService customIdpSigningKeyService;

    /**
     * Creates the agent's signing certificate and key and registers its "idp:sign" API client
     * first if it has none, then returns the IdP metadata built from the agent's IdP name and
     * signing certificate.
     */
    @Transactional
    public byte[] generateEntityDescriptor(String agentId, String organizationId, String currentUserName) {
        log.debug("#generateEntityDescriptor: agentId={}, organizationId={}, currentUserName={}", agentId, organizationId, currentUserName);
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, false);
        if (agent == null) {
            throw new ObjectNotFoundException(String.format("Agent %s not found.", agentId));
        }
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        if (!additionalData.isUseCustomIdp()) {
            throw new ApplicationException(String.format("Agent %s doesn't use the custom identity provider", agent.getSystemId()));
        }
        if (StringUtils.isBlank(additionalData.getCertificateEntryId())) {
            // the first descriptor of the agent: its signing certificate and key are made once
            customIdpSigningKeyService.createSigningCertificateAndKey(agent);
            agent.serializeAdditionalData();
            agentDao.update(agent, false);
        }
        BlobStoreEntry certificateEntry = blobStoreEntryDao.getById(additionalData.getCertificateEntryId(), false);
        if (certificateEntry == null) {
            throw new ApplicationException(String.format("Signing certificate of agent %s was not found", agent.getSystemId()));
        }
        if (StringUtils.isBlank(additionalData.getIdpApiClientId())) {
            agentModelInitializationService.registerIdpApiClient(agent, organizationId, currentUserName);
            additionalData.setIdpApiClientSecret(GarravanCipher.create().encrypt(additionalData.getIdpApiClientSecret()));
            agent.serializeAdditionalData();
            agentDao.update(agent, false);
        }
        String certificate = new String(certificateEntry.getDecompressedPayload(), StandardCharsets.UTF_8)
            .replace("-----BEGIN CERTIFICATE-----", "")
            .replace("-----END CERTIFICATE-----", "")
            .replaceAll("\\s", "");
        String ssoLocation = ServletUriComponentsBuilder.fromCurrentContextPath()
            .pathSegment("api", "idp", agentId, "sso")
            .toUriString();
        String escapedSsoLocation = StringEscapeUtils.escapeXml11(ssoLocation);
        return String.format(
            ENTITY_DESCRIPTOR_TEMPLATE,
            StringEscapeUtils.escapeXml11(agent.getIdpName()),
            certificate,
            escapedSsoLocation,
            escapedSsoLocation
        ).getBytes(StandardCharsets.UTF_8);
    }
}
