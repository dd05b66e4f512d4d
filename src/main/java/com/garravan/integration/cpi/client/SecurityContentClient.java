package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.security.KeystoreEntry;
import com.garravan.integration.cpi.entity.security.OAuth2ClientCredentials;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.integration.cpi.entity.security.UserCredentials;
import com.garravan.integration.cpi.entity.security.request.OAuth2ClientCredentialsRequest;
import com.garravan.integration.cpi.entity.security.request.SecureParameterRequest;
import com.garravan.integration.cpi.entity.security.request.UserCredentialsRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.web.client.HttpClientErrorException;

import tools.jackson.databind.JsonNode;

/**
 * Security materials of the tenant through the public API: UserCredentials,
 * OAuth2ClientCredentials, SecureParameters and KeystoreEntries. A get of a missing material
 * gives null.
 */
public class SecurityContentClient extends AbstractCpiClient {

    public SecurityContentClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<UserCredentials> getUserCredentialsList(RequestContext requestContext) {
        return getUserCredentialsList(requestContext, false);
    }

    /**
     * With onlyDefaultKind only the plain user credentials (Kind "default"), without the
     * OpenConnectors, SuccessFactors ... kinds.
     */
    public List<UserCredentials> getUserCredentialsList(RequestContext requestContext, boolean onlyDefaultKind) {
        return readODataResults(executeGet(requestContext, API + "/UserCredentials"), SecurityContentClient::toUserCredentials).stream()
            .filter(credentials -> !onlyDefaultKind || credentials.getKind() == null || "default".equalsIgnoreCase(credentials.getKind()))
            .toList();
    }

    public UserCredentials getUserCredentials(RequestContext requestContext, String name) {
        return getOrNull(requestContext, API + "/UserCredentials('" + encode(name) + "')", SecurityContentClient::toUserCredentials);
    }

    public void createUserCredentials(RequestContext requestContext, UserCredentialsRequest request) {
        executePost(requestContext, API + "/UserCredentials", userCredentialsBody(request));
    }

    public void updateUserCredentials(RequestContext requestContext, UserCredentialsRequest request) {
        executePut(requestContext, API + "/UserCredentials('" + encode(request.getName()) + "')", userCredentialsBody(request));
    }

    public void deleteUserCredentials(RequestContext requestContext, String name) {
        executeDelete(requestContext, API + "/UserCredentials('" + encode(name) + "')");
    }

    public List<OAuth2ClientCredentials> getOAuth2ClientCredentialsList(RequestContext requestContext) {
        return readODataResults(executeGet(requestContext, API + "/OAuth2ClientCredentials"), SecurityContentClient::toOAuth2ClientCredentials);
    }

    public OAuth2ClientCredentials getOAuth2ClientCredentials(RequestContext requestContext, String name) {
        return getOrNull(requestContext, API + "/OAuth2ClientCredentials('" + encode(name) + "')", SecurityContentClient::toOAuth2ClientCredentials);
    }

    public void createOAuth2ClientCredentials(RequestContext requestContext, OAuth2ClientCredentialsRequest request) {
        executePost(requestContext, API + "/OAuth2ClientCredentials", oauthBody(request));
    }

    public void updateOAuth2ClientCredentials(RequestContext requestContext, OAuth2ClientCredentialsRequest request) {
        executePut(requestContext, API + "/OAuth2ClientCredentials('" + encode(request.getName()) + "')", oauthBody(request));
    }

    public void deleteOAuth2ClientCredentials(RequestContext requestContext, String name) {
        executeDelete(requestContext, API + "/OAuth2ClientCredentials('" + encode(name) + "')");
    }

    public List<SecurityContent> getSecureParameters(RequestContext requestContext) {
        return readODataResults(executeGet(requestContext, API + "/SecureParameters"), SecurityContentClient::toSecureParameter);
    }

    public SecurityContent getSecureParameter(RequestContext requestContext, String name) {
        return getOrNull(requestContext, API + "/SecureParameters('" + encode(name) + "')", SecurityContentClient::toSecureParameter);
    }

    public void createSecureParameter(RequestContext requestContext, SecureParameterRequest request) {
        executePost(requestContext, API + "/SecureParameters", secureParameterBody(request));
    }

    public void updateSecureParameter(RequestContext requestContext, SecureParameterRequest request) {
        executePut(requestContext, API + "/SecureParameters('" + encode(request.getName()) + "')", secureParameterBody(request));
    }

    public void deleteSecureParameter(RequestContext requestContext, String name) {
        executeDelete(requestContext, API + "/SecureParameters('" + encode(name) + "')");
    }

    public List<KeystoreEntry> getKeystoreEntryList(RequestContext requestContext) {
        return readODataResults(executeGet(requestContext, API + "/KeystoreEntries"), node -> KeystoreEntry.builder()
            .alias(text(node, "Alias"))
            .type(text(node, "Type"))
            .owner(text(node, "Owner"))
            .subjectDN(text(node, "SubjectDN"))
            .validNotAfter(date(node, "ValidNotAfter"))
            .lastModifiedTime(date(node, "LastModifiedTime"))
            .build());
    }

    private <T> T getOrNull(RequestContext requestContext, String path, java.util.function.Function<JsonNode, T> mapper) {
        try {
            return mapper.apply(readODataEntity(executeGet(requestContext, path)));
        } catch (RuntimeException ex) {
            if (ex.getCause() instanceof HttpClientErrorException.NotFound) {
                return null;
            }
            throw ex;
        }
    }

    private static <T extends SecurityContent> T fill(T content, JsonNode node) {
        content.setName(text(node, "Name"));
        content.setKind(text(node, "Kind"));
        content.setDescription(text(node, "Description"));
        content.setDeployedBy(text(node, "DeployedBy"));
        content.setDeployedOn(date(node, "DeployedOn"));
        content.setStatus(text(node, "Status"));
        return content;
    }

    private static UserCredentials toUserCredentials(JsonNode node) {
        UserCredentials credentials = fill(new UserCredentials(), node);
        credentials.setUser(text(node, "User"));
        credentials.setCompanyId(text(node, "CompanyId"));
        return credentials;
    }

    private static OAuth2ClientCredentials toOAuth2ClientCredentials(JsonNode node) {
        OAuth2ClientCredentials credentials = fill(new OAuth2ClientCredentials(), node);
        credentials.setTokenServiceUrl(text(node, "TokenServiceUrl"));
        credentials.setClientId(text(node, "ClientId"));
        credentials.setClientAuthentication(text(node, "ClientAuthentication"));
        credentials.setScope(text(node, "Scope"));
        credentials.setScopeContentType(text(node, "ScopeContentType"));
        credentials.setResource(text(node, "Resource"));
        credentials.setAudience(text(node, "Audience"));
        return credentials;
    }

    private static SecurityContent toSecureParameter(JsonNode node) {
        SecurityContent parameter = fill(new SecurityContent(), node);
        parameter.setKind("SecureParameter");
        return parameter;
    }

    private static Map<String, Object> userCredentialsBody(UserCredentialsRequest request) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("Name", request.getName());
        body.put("Kind", Objects.requireNonNullElse(request.getKind(), "default"));
        body.put("Description", request.getDescription());
        body.put("User", request.getUser());
        body.put("Password", request.getPassword());
        body.put("CompanyId", request.getCompanyId());
        body.values().removeIf(Objects::isNull);
        return body;
    }

    private static Map<String, Object> oauthBody(OAuth2ClientCredentialsRequest request) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("Name", request.getName());
        body.put("Description", request.getDescription());
        body.put("TokenServiceUrl", request.getTokenServiceUrl());
        body.put("ClientId", request.getClientId());
        body.put("ClientSecret", request.getClientSecret());
        body.put("ClientAuthentication", request.getClientAuthentication());
        body.put("Scope", request.getScope());
        body.put("ScopeContentType", request.getScopeContentType());
        body.put("Resource", request.getResource());
        body.put("Audience", request.getAudience());
        body.values().removeIf(Objects::isNull);
        return body;
    }

    private static Map<String, Object> secureParameterBody(SecureParameterRequest request) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("Name", request.getName());
        body.put("Description", request.getDescription());
        body.put("SecureParam", request.getSecureParam());
        body.values().removeIf(Objects::isNull);
        return body;
    }
}
