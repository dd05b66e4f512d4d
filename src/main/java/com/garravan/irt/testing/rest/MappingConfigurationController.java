/*
 * Serves REST endpoints under /api/mapping-configuration. They fetch a stored mapping
 * configuration by id, or build a new one from a testing template, a list of test-case ids, or an
 * integration object id. Each handler passes its input plus the caller's organization id, taken
 * from UserSearchService, to a service and wraps the result as ResponseDto data. The
 * testing-template builder delegates to TestSuiteService, and every other handler delegates to
 * MappingConfigurationService. The three services are injected through the Lombok all-args
 * constructor.
 */
package com.garravan.irt.testing.rest;

import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.testcase.MappingConfigurationService;
import com.garravan.irt.testing.testsuite.TestSuiteService;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@AllArgsConstructor
@RequestMapping("/api/mapping-configuration")
public class MappingConfigurationController {

    /**
     * Assigned by the Lombok-generated constructor, which takes all three fields in declaration
     * order; a reorder changes that constructor's parameter order.
     */
    private MappingConfigurationService mappingConfigurationService;
    private TestSuiteService testSuiteService;
    private UserSearchService userSearchService;

    @GetMapping(value = "/{id}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMappingConfigurationById(@PathVariable("id") String id) throws Exception {
        log.debug("GET /api/mapping-configuration/{}", id);
        // The lookup takes both the path id and the caller's organization id.
        return ResponseDto.create()
            .data(mappingConfigurationService.getMappingConfigurationById(id, userSearchService.retrieveOrganizationId()));
    }

    @PostMapping(path = "/build-for-testing-template/{testingTemplateId}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto buildMappingConfigurationForTestingTemplate(@PathVariable("testingTemplateId") String testingTemplateId) throws LicenseException {
        log.debug("POST /api/mapping-configuration/build-for-testing-template/{}", testingTemplateId);
        // This is the only handler in this class that goes through TestSuiteService instead of
        // MappingConfigurationService.
        MappingConfiguration mappingConfiguration = testSuiteService.buildMappingConfigurationByTestingTemplateId(
            testingTemplateId,
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(mappingConfiguration);
    }

    @PostMapping(path = "/build-for-test-cases", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto buildMappingConfigurationForTestCases(@RequestBody List<String> testCaseIds) throws LicenseException {
        log.debug("POST /api/mapping-configuration/build-for-test-cases. Request body: {}", testCaseIds);
        MappingConfiguration mappingConfiguration = mappingConfigurationService.buildMappingConfigurationByTestCasesIds(testCaseIds, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(mappingConfiguration);
    }

    @PostMapping(path = "/build-for-integration-object/{integrationObjectId}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto buildMappingConfigurationForTestCases(@PathVariable("integrationObjectId") String integrationObjectId) throws LicenseException {
        log.debug("POST /api/mapping-configuration/build-for-integration-object/{}", integrationObjectId);
        MappingConfiguration mappingConfiguration = mappingConfigurationService.buildMappingConfigurationByAgentIntegrationObjectId(
            integrationObjectId,
            userSearchService.retrieveOrganizationId()
        );
        // The built configuration is returned directly as data, with no custom properties added,
        // unlike the comparison-settings reads.
        return ResponseDto.create().data(mappingConfiguration);
    }
}
