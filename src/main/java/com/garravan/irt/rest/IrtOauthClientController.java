/*
 * Lists, registers and deletes OAuth clients under /api/irt-oauth-client by delegating to
 * IrtOauthClientService, each call scoped by the organization id from UserSearchService. Listing
 * carries no @Secured restriction, while registration and deletion require one of two roles.
 * Registration returns the service's response object as data; deletion answers with a message
 * only.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.RegisterOauthClientRequest;
import com.garravan.irt.common.dto.response.RegisterOauthClientResponse;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.configuration.IrtOauthClientService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/irt-oauth-client")
@RequiredArgsConstructor
public class IrtOauthClientController {
    private final IrtOauthClientService irtOauthClientService;
    private final UserSearchService userSearchService;

    @GetMapping(produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getOauthClients() {
        log.debug("GET /api/irt-oauth-client");
        // The clients returned for the organization are sent as data without any mapping.
        List<IrtOauthClient> irtOauthClients = irtOauthClientService.getIrtOauthClients(userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(irtOauthClients);
    }

    @PostMapping(produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOAuthClientsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto registerOauthClient(@RequestBody RegisterOauthClientRequest registerOauthClientRequest) {
        log.debug("POST /api/irt-oauth-client. Body: {}", registerOauthClientRequest);
        // Registration passes the organization id and the current user name alongside the request,
        // and the whole service response is returned as data.
        RegisterOauthClientResponse registerOauthClientResponse = irtOauthClientService.registerOauthClient(
            registerOauthClientRequest,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName()
        );
        return ResponseDto.create().data(registerOauthClientResponse).message("OAuth client was successfully created");
    }

    @DeleteMapping(path = "/{id}", produces = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOAuthClientsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteOauthClient(@PathVariable("id") String id) {
        log.debug("DELETE /api/irt-oauth-client/{}", id);
        // Deletion loads the full AuthorizedUser once and takes both the organization id and the
        // technical id from that one object, instead of the user name used by registration.
        AuthorizedUser authorizedUser = userSearchService.retrieveCurrentUser();
        irtOauthClientService.deleteOauthClient(id, authorizedUser.getOrganizationId(), authorizedUser.getTechnicalId());
        return ResponseDto.create().message("OAuth client was successfully deleted");
    }

}
