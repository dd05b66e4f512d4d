/*
 * Exposes one PUT endpoint that updates a transport configuration with static values. It checks
 * access for the landscape named in the request, then passes the request, the caller's
 * organization id and the user name to the transport configuration service. It answers with a
 * fixed success message.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1;

import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.UpdateTransportConfigurationWithStaticValuesRequestV1;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.rest.dto.ResponseDto;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/transport-configuration")
@Slf4j
@RequiredArgsConstructor
@Tag(name = "transport-configurations")
public class TransportConfigurationControllerV1 {

    private final UserSearchService userSearchService;

    private final TransportConfigurationSimpleService transportConfigurationSimpleService;

    private final LandscapeAccessValidator landscapeAccessValidator;

    @Operation(summary = "Update transport configuration with static values")
    @PutMapping(path = "/update-with-static-values", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseDto updateTransportConfigurationWithStaticValues(
        @RequestBody UpdateTransportConfigurationWithStaticValuesRequestV1 request
    ) {
        log.debug("PUT /api/v1/transport-configuration/update-with-static-values. Request body: {}", request);

        // The access check runs before the update, so if it throws, the service call below is
        // skipped.
        landscapeAccessValidator.validateByLandscapeName(LandscapeAccessValidator.Operation.UPDATE_TRANSPORT_CONFIGURATION_WITH_STATIC_VALUES, request.getLandscapeName());

        // The organization id and user name come from the user search service, not from the
        // request body.
        transportConfigurationSimpleService.updateTransportConfigurationWithStaticValues(
            request,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName()
        );

        // This message is returned only when both calls above return without throwing; any
        // exception leaves the method before it.
        return ResponseDto.create().message("Transport Configuration was successfully saved");
    }
}
