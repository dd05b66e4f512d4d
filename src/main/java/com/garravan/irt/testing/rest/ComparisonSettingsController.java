/*
 * Serves the comparison-settings REST endpoints under /api/comparison-settings. It can list,
 * fetch, create, update and delete settings, and it can download a report. Each handler first asks
 * UserSearchService for the caller's organization id and then hands that id, with the request
 * data, to SharedConfigService. The two read handlers also add two custom properties to the
 * ResponseDto. One says whether the caller holds the admin or configurator role, and the other is
 * a startup flag. Write handlers are limited to those same two roles. The report handler returns
 * raw bytes and sets a download file name.
 */
package com.garravan.irt.testing.rest;

import com.garravan.irt.common.dto.criteria.ComparisonSettingsSearchCriteria;
import com.garravan.irt.common.model.ComparisonSettingsData;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.sharedconfig.SharedConfigService;
import com.garravan.irt.testing.sharedconfig.dto.CreateSharedConfigRequest;
import com.garravan.irt.testing.sharedconfig.dto.UpdateSharedConfigRequest;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/comparison-settings")
public class ComparisonSettingsController {

    private final SharedConfigService sharedConfigService;

    private final UserSearchService userSearchService;

    /**
     * Read once at construction from irt.testing.use-only-alphanumeric-order-numbers, and false
     * when the property is absent. It is only echoed to clients on the two GET responses and is
     * never applied in this class.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;

    public ComparisonSettingsController(SharedConfigService sharedConfigService,
                                        UserSearchService userSearchService,
                                        @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers) {
        this.sharedConfigService = sharedConfigService;
        this.userSearchService = userSearchService;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
    }

    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getComparisonConfigurations() {
        log.debug("GET /api/comparison-settings");
        // The criteria carry only the caller's organization id, so the service receives no paging
        // or extra filter from this handler.
        ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria = new ComparisonSettingsSearchCriteria(userSearchService.retrieveOrganizationId());
        List<ComparisonSettingsData> comparisonSettingsDataList = sharedConfigService.getComparisonSettingsDataListByAgent(comparisonSettingsSearchCriteria);
        return ResponseDto.create()
            .data(comparisonSettingsDataList)
            .customProperty(
                "adminOrIrtConfigurator",
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTConfigurator")
            )
            .customProperty("forciblyUseOnlyAlphanumericOrderNumbers", forciblyUseOnlyAlphanumericOrderNumbers);
    }

    @GetMapping(path = "/{comparisonSettingsDataId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getComparisonConfigurationById(@PathVariable("comparisonSettingsDataId") String comparisonSettingsDataId) {
        log.debug("GET /api/comparison-settings/{}", comparisonSettingsDataId);
        ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria = new ComparisonSettingsSearchCriteria(userSearchService.retrieveOrganizationId());
        // The criteria passed on hold both the path id and the caller's organization id.
        comparisonSettingsSearchCriteria.setComparisonSettingsDataId(comparisonSettingsDataId);
        ComparisonSettingsData comparisonSettingsData = sharedConfigService.getComparisonSettingsDataById(comparisonSettingsSearchCriteria);
        return ResponseDto.create()
            .data(comparisonSettingsData)
            .customProperty(
                "adminOrIrtConfigurator",
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTConfigurator")
            )
            .customProperty("forciblyUseOnlyAlphanumericOrderNumbers", forciblyUseOnlyAlphanumericOrderNumbers);
    }

    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto createComparisonConfiguration(@RequestBody CreateSharedConfigRequest createSharedConfigRequest) {
        log.debug("POST /api/comparison-settings. Request body: {}", createSharedConfigRequest);
        // The organization id comes from the current user, not from the request body, and is
        // passed alongside the body.
        sharedConfigService.createSharedComparisonSettingsConfig(createSharedConfigRequest, userSearchService.retrieveOrganizationId());
        // This message is reached only if the service call returns without throwing; any exception
        // skips it.
        return ResponseDto.create().message("Comparison configuration was successfully created");
    }

    @PutMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto updateComparisonConfiguration(@RequestBody UpdateSharedConfigRequest updateSharedComparisonConfigRequest) {
        log.debug("PUT /api/comparison-settings. Request body: {}", updateSharedComparisonConfigRequest);
        sharedConfigService.updateSharedComparisonSettingsConfig(updateSharedComparisonConfigRequest, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Comparison configuration was successfully updated");
    }

    /**
     * The ids arrive as a JSON array in the body of the DELETE request, so clients must send a
     * body with an application/json Content-Type.
     */
    @DeleteMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto deleteComparisonConfigurations(@RequestBody List<String> ids) {
        log.debug("DELETE /api/comparison-settings. Request body: {}", ids);
        // The whole id list goes to the service in one call, together with the organization id.
        sharedConfigService.deleteSharedComparisonSettingsConfig(ids, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Comparison configurations were successfully deleted");
    }

    @PostMapping(value = "/report", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildAndDownloadComparisonSettingsReport(HttpServletResponse httpServletResponse) {
        log.debug("POST /api/comparison-settings/report");

        String organizationId = userSearchService.retrieveOrganizationId();
        // The report covers the caller's whole organization; nothing from the request is read.
        byte[] report = sharedConfigService.buildComparisonSettingsReport(organizationId);

        // FastDateFormat instances are thread-safe and cached by getInstance. The pattern gives
        // eight date digits, a hyphen, and six 24-hour time digits in the server's default time
        // zone.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"comparison-configuration-report-%s.zip\"", dateFormat.format(new Date()));
        // The header must be set before returning, because the returned bytes are written as the
        // body and headers cannot change once the response is committed.
        httpServletResponse.setHeader(headerKey, headerValue);

        return report;
    }
}
