package com.garravan.irt.service.configuration;

import com.garravan.irt.common.dto.criteria.IrtOauthClientSearchCriteria;
import com.garravan.irt.common.dto.request.RegisterOauthClientRequest;
import com.garravan.irt.common.dto.response.RegisterOauthClientResponse;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.facade.IrtOauthClientServiceFacade;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.dao.daowrapper.IrtOauthClientDao;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * OAuth clients registered in an organization, read through the OAuth client DAO. A new client
 * gets a random client id and secret; only the BCrypt hash of the secret is stored, the plain
 * secret is handed out once in the registration response.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IrtOauthClientService implements IrtOauthClientServiceFacade {

    private static final int CLIENT_SECRET_BYTES = 32;

    private final IrtOauthClientDao irtOauthClientDao;
    private final PasswordEncoder passwordEncoder;
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * All clients of the organization, with their additional data deserialized.
     */
    @Override
    public List<IrtOauthClient> getIrtOauthClients(String organizationId) {
        log.debug("#getIrtOauthClients: organizationId = {}", organizationId);
        List<IrtOauthClient> irtOauthClients = irtOauthClientDao.searchByCriteria(new IrtOauthClientSearchCriteria(organizationId), false);
        irtOauthClients.forEach(IrtOauthClient::deserializeAdditionalData);
        return irtOauthClients;
    }

    /**
     * Stores a new client of the organization with the requested scopes (space separated, as the
     * client credentials logon reads them) and returns its id and plain secret.
     */
    @Transactional
    public RegisterOauthClientResponse registerOauthClient(RegisterOauthClientRequest request, String organizationId, String currentUserName) {
        log.debug("#registerOauthClient: request = {}, organizationId = {}, currentUserName = {}", request, organizationId, currentUserName);
        String clientName = StringUtils.trimToNull(request.getClientName());
        if (clientName == null) {
            throw new IllegalArgumentException("Client name must be defined");
        }
        String clientSecret = generateClientSecret();

        IrtOauthClient irtOauthClient = new IrtOauthClient();
        irtOauthClient.setClientName(clientName);
        irtOauthClient.setClientId(UUID.randomUUID().toString());
        irtOauthClient.setOrganizationId(organizationId);
        irtOauthClient.setCreationDate(new Date());
        irtOauthClient.setCreatedBy(currentUserName);
        List<String> scopes = request.getScopes() == null ? List.of() : request.getScopes();
        irtOauthClient.getDeserializedAdditionalData().setScope(String.join(" ", scopes.stream().filter(StringUtils::isNotBlank).map(String::trim).toList()));
        irtOauthClient.serializeAdditionalData();

        irtOauthClientDao.insertWithClientSecret(irtOauthClient, passwordEncoder.encode(clientSecret), false);
        return new RegisterOauthClientResponse(irtOauthClient.getClientName(), irtOauthClient.getClientId(), clientSecret);
    }

    /**
     * Deletes the client of the organization; a client of another organization is not found.
     */
    @Transactional
    public void deleteOauthClient(String id, String organizationId, String currentUserTechnicalId) {
        log.info("#deleteOauthClient: id = {}, organizationId = {}, currentUserTechnicalId = {}", id, organizationId, currentUserTechnicalId);
        if (irtOauthClientDao.deleteByIdAndOrganizationId(id, organizationId, false) == 0) {
            throw new ObjectNotFoundException(String.format("OAuth client %s not found", id));
        }
    }

    private String generateClientSecret() {
        byte[] bytes = new byte[CLIENT_SECRET_BYTES];
        secureRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
