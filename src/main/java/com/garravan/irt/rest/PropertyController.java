/*
 * Manages per-organization application properties under /api/properties: read the configured set,
 * read one property, add or update, delete, and send a test email. Reads and writes go through
 * PropertyService, keyed by the organization from UserSearchService. Add/update and delete are
 * limited to admin and application-manager roles. After an add/update succeeds, the organization
 * ID is sent to a Camel direct endpoint, so that the route there can react to the change.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.util.B2bProtectedApiAuthUtils;
import com.garravan.irt.common.util.Constants;
import com.garravan.irt.common.util.GarravanBotUtils;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.dto.TestEmailDto;
import com.garravan.irt.rest.dto.TestEmailResponseDto;
import com.garravan.irt.service.PropertyService;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.beans.factory.annotation.Value;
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

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
@RequestMapping("/api/properties")
@Slf4j
@RequiredArgsConstructor
public class PropertyController {

    /**
     * Read from configuration and false when the key is absent. It is only echoed to the client as
     * a custom property on the list endpoint.
     */
    @Value("${irt.cloud-connector.use-for-smtp-integration:false}")
    private boolean useCloudConnectorForSmtpIntegration;

    private final PropertyService propertyService;

    /**
     * The Camel producer used only to post the property-update notification.
     */
    private final ProducerTemplate producerTemplate;

    private final UserSearchService userSearchService;

    @GetMapping(produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestSystemProperties() {
        log.debug("GET /api/properties");
        // Only names listed in Constants.APPLICATION_CONFIGURATION_PROPERTIES are fetched, so
        // other stored properties for the organization do not appear in this response.
        List<Property> testSystemProperties = propertyService.getByOrganizationIdAndNames(
                userSearchService.retrieveOrganizationId(),
                Constants.APPLICATION_CONFIGURATION_PROPERTIES
        );
        Map<String, Object> propertyMap = Property.toObjectMap(testSystemProperties);

        // Both helpers receive the map itself, and any return value is discarded, so their only
        // effect can be on the map the client receives.
        GarravanBotUtils.enrichPropertiesWithDefaultValues(propertyMap);
        B2bProtectedApiAuthUtils.enrichPropertiesWithDefaultValues(propertyMap);

        return ResponseDto.create()
                .data(propertyMap)
                .customProperty("useCloudConnectorForSmtpIntegration", useCloudConnectorForSmtpIntegration);
    }

    @GetMapping(path = "/{propertyName}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getPropertyByName(@PathVariable("propertyName") String propertyName) {
        log.debug("GET /api/properties/{}", propertyName);
        // Unlike the list endpoint, this lookup is not limited to the configuration name list; any
        // property name for the organization can be requested.
        Property property = propertyService.getByOrganizationIdAndName(userSearchService.retrieveOrganizationId(), propertyName);
        return ResponseDto.create().data(property);
    }

    @PostMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto addOrUpdateProperties(@RequestBody Map<String, String> properties) {
        log.debug("POST /api/properties");
        String organizationId = userSearchService.retrieveOrganizationId();
        // The body maps property names to string values.
        propertyService.addOrUpdate(
                organizationId,
                properties
        );

        // This runs only after addOrUpdate returns, so a failed save sends no notification. Direct
        // endpoints run in the calling thread, so a failure in that route surfaces in this
        // request.
        producerTemplate.sendBody("direct:propertiesUpdateNotifier", organizationId);

        return ResponseDto.create().message("Properties were successfully added/updated");
    }

    @DeleteMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteProperties(@RequestBody List<String> names) {
        log.debug("DELETE /api/properties");
        // The names in the body are deleted for the caller's organization.
        propertyService.deleteByNames(userSearchService.retrieveOrganizationId(), names);

        return ResponseDto.create().message("Properties were successfully deleted");
    }

    @PostMapping(path = "/test-email-integration", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto testEmailIntegration(@RequestBody TestEmailDto testEmailDto) {
        log.debug("POST /api/properties/test-email-integration: Request body: {}", testEmailDto);

        // The service's result object is returned as data, so the test outcome is reported in the
        // response body.
        TestEmailResponseDto testEmailResponseDto = propertyService.testEmail(testEmailDto, userSearchService.retrieveOrganizationId());

        return ResponseDto.create().data(testEmailResponseDto);
    }
}
