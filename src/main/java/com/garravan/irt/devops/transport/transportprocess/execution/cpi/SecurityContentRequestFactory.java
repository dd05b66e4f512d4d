package com.garravan.irt.devops.transport.transportprocess.execution.cpi;

import com.garravan.integration.cpi.entity.security.request.OAuth2ClientCredentialsRequest;
import com.garravan.integration.cpi.entity.security.request.SecureParameterRequest;
import com.garravan.integration.cpi.entity.security.request.SecurityContentRequest;
import com.garravan.integration.cpi.entity.security.request.UserCredentialsRequest;
import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import org.json.JSONObject;

/**
 * Builds the request that creates or updates a security content object on a CPI tenant from the
 * source object's payload (as the tenant returned it) and its stored secret.
 */
final class SecurityContentRequestFactory {

    private SecurityContentRequestFactory() {
    }

    static SecurityContentRequest createSecurityContentRequest(TrackedObjectType objectType,
                                                               String name,
                                                               SecurityContentCredential securityContentCredential,
                                                               JSONObject sourcePayload) {
        String secret = securityContentCredential != null ? securityContentCredential.getValue() : null;
        SecurityContentRequest request = switch (objectType) {
            case USER_CREDENTIALS -> {
                UserCredentialsRequest userCredentialsRequest = new UserCredentialsRequest();
                userCredentialsRequest.setUser(sourcePayload.optString("User", null));
                userCredentialsRequest.setKind(sourcePayload.optString("Kind", null));
                userCredentialsRequest.setCompanyId(sourcePayload.optString("CompanyId", null));
                userCredentialsRequest.setPassword(secret);
                yield userCredentialsRequest;
            }
            case OAUTH2_CLIENT_CREDENTIALS -> {
                OAuth2ClientCredentialsRequest oAuth2Request = new OAuth2ClientCredentialsRequest();
                oAuth2Request.setTokenServiceUrl(sourcePayload.optString("TokenServiceUrl", null));
                oAuth2Request.setClientId(sourcePayload.optString("ClientId", null));
                oAuth2Request.setClientAuthentication(sourcePayload.optString("ClientAuthentication", null));
                oAuth2Request.setScope(sourcePayload.optString("Scope", null));
                oAuth2Request.setScopeContentType(sourcePayload.optString("ScopeContentType", null));
                oAuth2Request.setResource(sourcePayload.optString("Resource", null));
                oAuth2Request.setAudience(sourcePayload.optString("Audience", null));
                oAuth2Request.setClientSecret(secret);
                yield oAuth2Request;
            }
            case SECURE_PARAMETER -> {
                SecureParameterRequest secureParameterRequest = new SecureParameterRequest();
                secureParameterRequest.setSecureParam(secret);
                yield secureParameterRequest;
            }
            default -> throw new IllegalArgumentException("Security content of type " + objectType + " can't be transported");
        };
        request.setName(name);
        request.setDescription(sourcePayload.optString("Description", null));
        return request;
    }
}
