/*
 * Manages an organization's license through /api/license: requesting object licenses, syncing,
 * saving signed license data, reading the license and checking end dates for feature licenses.
 * Storage goes through LicensePersistenceService and checks through LicenseService, each called
 * with the organization id from UserSearchService. The save endpoint decides by the first
 * character of the body whether it holds a JSON array of object licenses or one product license,
 * parses it with the injected jsonObjectMapper, and turns any failure into an
 * ApplicationException. Only the object license request has a role restriction.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.license.RequestObjectLicenseDto;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.license.LicenseModelVersion;
import com.garravan.irt.license.ObjectLicense;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.LicensePersistenceService;
import com.garravan.irt.service.LicenseService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

@Slf4j
@RestController
@RequestMapping("/api/license")
public class LicenseController {

    private final LicensePersistenceService licensePersistenceService;
    private final LicenseService licenseService;
    private final UserSearchService userSearchService;
    private final ObjectMapper jsonObjectMapper;

    public LicenseController(LicensePersistenceService licensePersistenceService,
                             LicenseService licenseService,
                             UserSearchService userSearchService,
                             @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper) {
        this.licensePersistenceService = licensePersistenceService;
        this.licenseService = licenseService;
        this.userSearchService = userSearchService;
        this.jsonObjectMapper = jsonObjectMapper;
    }

    @PostMapping(path = "/request-object-licenses", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLicenseRequester"})
    public ResponseDto requestObjectLicenses(@RequestBody List<RequestObjectLicenseDto> requestObjectLicenseDtoList) {
        log.debug("POST /api/license/request-object-licenses. Request body: {}", requestObjectLicenseDtoList);
        // The whole list is handed to the persistence service in one call; success is reported if
        // it returns without throwing.
        licensePersistenceService.requestObjectLicenses(requestObjectLicenseDtoList, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Object Licenses request was successfully processed");
    }

    @PostMapping(value = "/sync", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto syncLicense(@RequestBody(required = false) String licenseId) {
        log.debug("POST /api/license/sync");
        // required = false lets the body be absent, so licenseId may be null here; the two true
        // flags are passed through unchanged.
        licensePersistenceService.syncLicense(licenseId, userSearchService.retrieveOrganizationId(), true, true);
        return ResponseDto.create().message("License has been synchronized");
    }

    @PostMapping(value = "/save-signed-license-data", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto saveSignedLicenseData(@RequestBody String licenseData) {
        log.debug("POST /api/license/save-signed-license-data");
        try {
            // A body starting with '[' is read as a list of object licenses and anything else as
            // one product license, e.g. "[{...}]" takes the first branch and "{...}" the second;
            // whitespace before the '[' sends the body to the product branch.
            if (licenseData.startsWith("[")) {
                // The anonymous TypeReference subclass keeps the generic List<ObjectLicense> type,
                // so each element is built as an ObjectLicense rather than a map.
                List<ObjectLicense> objectLicenses = jsonObjectMapper.readValue(licenseData, new TypeReference<List<ObjectLicense>>() {
                });
                // Object licenses are checked against the latest model version before saving, so
                // an invalid list stores nothing; the IllegalArgumentException thrown here is
                // caught below like any parse error.
                if (!licenseService.validateObjectLicenses(objectLicenses, LicenseModelVersion.getLatestVersion())) {
                    throw new IllegalArgumentException("Provided object licenses are not valid");
                }
                licensePersistenceService.saveObjectLicenses(objectLicenses, userSearchService.retrieveOrganizationId());
            } else {
                ProductLicense productLicense = jsonObjectMapper.readValue(licenseData, ProductLicense.class);
                licensePersistenceService.saveProductLicenseByModel(productLicense, userSearchService.retrieveOrganizationId());
            }
        } catch (Exception ex) {
            // Every exception from parsing, validation or saving ends here and is rethrown with
            // its message embedded, e.g. "Couldn't save signed license data: Provided object
            // licenses are not valid"; the original exception is logged but not passed to
            // ApplicationException.
            String errorMessage = String.format("Couldn't save signed license data: %s", ex.getMessage());
            log.error(errorMessage, ex);
            throw new ApplicationException(errorMessage);
        }
        return ResponseDto.create().message("License has been saved");
    }

    @GetMapping(produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLicense() {
        log.debug("GET /api/license");
        // The two boolean flags are passed through unchanged to the persistence lookup.
        IrtLicense irtLicense = licensePersistenceService.getIrtLicenseByOrganizationId(userSearchService.retrieveOrganizationId(), true, false);
        // Validity is not stored data read here; it is recomputed on every call and set on the
        // object before it is returned.
        irtLicense.setValid(licenseService.validateLicense(irtLicense));
        // Order matters: validateLicense sees the object before stubLicenseIdAndSecretKey is
        // applied, and the response gets the object after it.
        irtLicense.stubLicenseIdAndSecretKey();
        return ResponseDto.create().data(irtLicense);
    }

    @PostMapping(path = "/validate-devops-or-documentation-license", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto validateDevOpsOrDocumentationLicense() {
        log.debug("POST /api/license/validate-devops-or-documentation-license");
        // Nothing is returned from the check; the success message is sent only when the call
        // returns without throwing.
        licenseService.validateDevOpsOrDocumentationLicenseEndDate(userSearchService.retrieveOrganizationId(), true, false);
        return ResponseDto.create().message("License is successfully validated");
    }

    @PostMapping(path = "/validate-pi-to-cpi-migration-or-documentation-license", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto validateMigrationOrDocumentationLicense() {
        log.debug("POST /api/license/validate-pi-to-cpi-migration-or-documentation-license");
        // Same pattern as the DevOps check, with the flags passed through unchanged.
        licenseService.validatePiToCpiMigrationOrDocumentationLicenseEndDate(userSearchService.retrieveOrganizationId(), true, false);
        return ResponseDto.create().message("License is successfully validated");
    }

    @PostMapping(value = "/validate-b2b-license")
    public ResponseDto validateB2BLicense() {
        log.debug("POST /api/license/validate-b2b-license");
        // Unlike the other two end-date checks, this one takes only the organization id and the
        // mapping sets no produces value or @ResponseStatus.
        licenseService.validateB2BLicenseEndDate(userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message(
            "License is successfully validated"
        );
    }

}
