/*
 * Exposes the PI-to-CPI migration operations as REST endpoints under /api/migration. Most handlers
 * log the request, resolve the caller's organization through UserSearchService, and pass the work
 * to a single service. Migrations run in two steps. The check and migrate endpoints give the
 * request to MigrationProcessApi and return only a process id, which the client later passes to
 * /result/{processId} to read the process context from MigrationProcessManager. Write endpoints
 * are guarded with @Secured, and read responses carry boolean flags (canMigrate, editable, admin)
 * built from the same role sets. The archive download is the one place that reads local files, and
 * it is confined to the configured archives directory.
 */
package com.garravan.irt.devops.pitocpimigration.rest;

import com.garravan.commons.Utils;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.B2BMigrationItemDeletionService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.pitocpimigration.MigrationConfigurationService;
import com.garravan.irt.devops.pitocpimigration.MigrationOverviewService;
import com.garravan.irt.devops.pitocpimigration.MigrationTemplateService;
import com.garravan.irt.devops.pitocpimigration.PartnerDirectoryService;
import com.garravan.irt.devops.pitocpimigration.PipelineAllProfileService;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationConfiguration;
import com.garravan.irt.devops.pitocpimigration.dto.request.BuildInterfaceDeterminationXsltRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.BuildReceiverDeterminationXsltRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.DeleteLinkBetweenPiAndCpiObjectsRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.GenerateXsltTemplateRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.LinkPiAndCpiObjectsRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.RegenerateNamesRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.RunXsltTemplateRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.SaveMigrationTemplateRequest;
import com.garravan.irt.devops.pitocpimigration.dto.response.B2BMigrationOverviewResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationConfigurationResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationOverviewResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationTemplatesResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.RegenerateNamesResponse;
import com.garravan.irt.devops.pitocpimigration.mapping.FunctionBuilder;
import com.garravan.irt.devops.pitocpimigration.mapping.FunctionData;
import com.garravan.irt.devops.pitocpimigration.mapping.UserDefinedFunctionParser;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationProcessApi;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.execution.B2BMigrationService;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessManager;
import com.garravan.irt.devops.pitocpimigration.report.MigrationOverviewReportService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.b2b.b2bobjects.B2BObjectsServiceFacade;
import com.garravan.irt.service.b2b.b2bobjects.dto.AgreementTemplateData;
import com.garravan.irt.service.b2b.b2bobjects.dto.PartnerProfileData;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static com.garravan.irt.framework.util.AuthorizationUtils.isAdmin;
import static com.garravan.irt.framework.util.AuthorizationUtils.isAuthorityGranted;

/**
 * Every handler logs its path and, where there is one, its request body at debug level before
 * delegating.
 */
@Slf4j
@RestController
@RequestMapping("/api/migration")
public class MigrationController {

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final MigrationOverviewService migrationOverviewService;
    private final MigrationConfigurationService migrationConfigurationService;
    private final UserSearchService userSearchService;
    /**
     * Base directory for the archives served by downloadByPath. It may be relative, in which case
     * it is resolved against the process working directory each time a download is requested.
     */
    private final String piToCpiArchivesPath;
    private final MigrationOverviewReportService migrationOverviewReportService;
    private final MigrationTemplateService migrationTemplateService;
    private final PartnerDirectoryService partnerDirectoryService;
    private final PipelineAllProfileService pipelineAllProfileService;
    private final MigrationProcessApi migrationProcessApi;
    private final MigrationProcessManager migrationProcessManager;
    private final B2BMigrationService b2BMigrationService;
    private final B2BObjectsServiceFacade b2bObjectsServiceFacade;
    private final B2BMigrationItemDeletionService b2BMigrationItemDeletionService;

    /**
     * Spring fills every dependency through this constructor. The archives path comes from the
     * irt.config.pi-to-cpi-archives property and falls back to the relative name
     * pi-to-cpi-archives when the property is unset.
     */
    public MigrationController(TrackedObjectDao trackedObjectDao,
                               BlobStoreEntryDao blobStoreEntryDao,
                               MigrationOverviewService migrationOverviewService,
                               MigrationConfigurationService migrationConfigurationService,
                               UserSearchService userSearchService,
                               @Value("${irt.config.pi-to-cpi-archives:pi-to-cpi-archives}") String piToCpiArchivesPath,
                               MigrationOverviewReportService migrationOverviewReportService,
                               MigrationTemplateService migrationTemplateService,
                               PartnerDirectoryService partnerDirectoryService,
                               PipelineAllProfileService pipelineAllProfileService,
                               MigrationProcessApi migrationProcessApi,
                               MigrationProcessManager migrationProcessManager,
                               B2BMigrationService b2BMigrationService,
                               B2BObjectsServiceFacade b2bObjectsServiceFacade,
                               B2BMigrationItemDeletionService b2BMigrationItemDeletionService) {
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.migrationOverviewService = migrationOverviewService;
        this.migrationConfigurationService = migrationConfigurationService;
        this.userSearchService = userSearchService;
        this.piToCpiArchivesPath = piToCpiArchivesPath;
        this.migrationOverviewReportService = migrationOverviewReportService;
        this.migrationTemplateService = migrationTemplateService;
        this.partnerDirectoryService = partnerDirectoryService;
        this.pipelineAllProfileService = pipelineAllProfileService;
        this.migrationProcessApi = migrationProcessApi;
        this.migrationProcessManager = migrationProcessManager;
        this.b2BMigrationService = b2BMigrationService;
        this.b2bObjectsServiceFacade = b2bObjectsServiceFacade;
        this.b2BMigrationItemDeletionService = b2BMigrationItemDeletionService;
    }

    /**
     * Starts a migration check and returns at once with a process id in data. The client then
     * polls /result/{processId} for the outcome.
     */
    @PostMapping(path = "/check", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto check(@RequestBody MigrationCheckRequest migrationCheckRequest) {
        log.debug("POST /api/migration/check. Body: {}", migrationCheckRequest);
        // Must run before the request is handed on. It overwrites the user name, technical id and
        // organization id with those of the authenticated user, so values sent in the body are
        // never used.
        initUserRelatedFieldsInRequest(migrationCheckRequest);
        String processId = migrationProcessApi.check(migrationCheckRequest);
        // This endpoint has no @Secured, so the flag is how the client learns whether the next
        // migrate call will pass. It lists the same three roles as the @Secured on migrate and
        // migrateOperationMapping, so all three must be changed together.
        return ResponseDto.create().data(processId).customProperty("canMigrate", isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTDevOpsOperator") || isAuthorityGranted("ROLE_IRTDevOpsManager"));
    }

    /**
     * Streams the migration overview as a binary spreadsheet download. It builds the same overview
     * data as /overview and then renders it with the report service.
     */
    @GetMapping(value = "/report", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getMigrationOverviewReport(@RequestParam(value = "interval-type", required = false) String intervalType,
                                             @RequestParam(value = "tagIds", required = false) String[] tagIds,
                                             @RequestParam(value = "applyTagsFilterWithConjunction", required = false) boolean applyTagsFilterWithConjunction,
                                             HttpServletResponse httpServletResponse) {
        // A missing tagIds parameter becomes an empty list, so the service never receives null. A
        // missing applyTagsFilterWithConjunction binds to false, because the parameter is a
        // primitive boolean.
        List<String> tagIdsList = tagIds != null ? Arrays.asList(tagIds) : Collections.emptyList();
        log.debug("GET /api/migration/report, interval-type = {}, tagIds = {}", intervalType, tagIdsList);
        MigrationOverviewResponse migrationOverviewResponse = migrationOverviewService.buildMigrationOverview(
            tagIdsList,
            userSearchService.retrieveOrganizationId(),
            applyTagsFilterWithConjunction
        );
        String headerKey = "Content-Disposition";
        // The file name is built from the tag filter the overview service returns, not from the
        // raw tagIds. This header has to be set here because the returned byte array is written as
        // the body only after the method returns.
        String headerValue = String.format("attachment; filename=\"%s\"", defineMigrationOverviewReportName(migrationOverviewResponse.getTagsFilter()));
        httpServletResponse.setHeader(headerKey, headerValue);
        // The interval type is passed through unchecked and may be null when the parameter is
        // absent.
        return migrationOverviewReportService.generateReport(migrationOverviewResponse.getMigrationOverviewItems(), intervalType, userSearchService.retrieveOrganizationId());
    }

    /**
     * Has no path of its own, so it answers POST /api/migration. Only the three DevOps roles may
     * run it, which matches the canMigrate flag returned by check.
     */
    @PostMapping(
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto migrate(@RequestBody MigrationRequest migrationRequest) throws Exception {
        log.debug("POST /api/migration. Body: {}", migrationRequest);
        initUserRelatedFieldsInRequest(migrationRequest);
        // Returns the process id straight away. Any exception thrown while starting the process
        // propagates out of the handler.
        String processId = migrationProcessApi.migratePreparedArchive(migrationRequest);
        return ResponseDto.create().data(processId);
    }

    /**
     * Does the same as check, but for operation mappings. The request type decides which check
     * overload of MigrationProcessApi runs. canMigrate is built from the same role list as before.
     */
    @PostMapping(path = "/operation-mapping/check", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto checkOperationMapping(@RequestBody OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest) {
        log.debug("POST /api/migration/operation-mapping/check. Body: {}", operationMappingMigrationCheckRequest);
        initUserRelatedFieldsInRequest(operationMappingMigrationCheckRequest);
        String processId = migrationProcessApi.check(operationMappingMigrationCheckRequest);
        return ResponseDto.create().data(processId).customProperty("canMigrate", isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTDevOpsOperator") || isAuthorityGranted("ROLE_IRTDevOpsManager"));
    }

    /**
     * Does the same as migrate, but for operation mappings. It uses the same roles, fills in the
     * caller fields first, and returns a process id to poll.
     */
    @PostMapping(
        path = "/operation-mapping/migrate",
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto migrateOperationMapping(@RequestBody OperationMappingMigrationRequest operationMappingMigrationRequest) throws Exception{
        log.debug("POST /api/migration/operation-mapping/migrate. Body: {}", operationMappingMigrationRequest);
        initUserRelatedFieldsInRequest(operationMappingMigrationRequest);
        String processId = migrationProcessApi.migratePreparedArchive(operationMappingMigrationRequest);
        return ResponseDto.create().data(processId);
    }

    /**
     * The polling endpoint for ids returned by the check and migrate endpoints. Only the process
     * id is passed to the manager, with no organization argument, and whatever context it holds is
     * returned as is.
     */
    @GetMapping(path = "/result/{processId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMigrationProcessContext(@PathVariable("processId") String processId) {
        log.debug("GET /api/migration/result/{}", processId);
        MigrationProcessAbstractContext migrationProcessAbstractContext = migrationProcessManager.getMigrationProcessAbstractContext(processId);
        return ResponseDto.create().data(migrationProcessAbstractContext);
    }

    /**
     * Builds the receiver-determination XSLT for the caller's organization and returns a
     * DiffReport against the existing version instead of the XSLT alone.
     */
    @PostMapping(path = "/receiver-determination-xslt", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto buildReceiverDeterminationXslt(@RequestBody BuildReceiverDeterminationXsltRequest buildReceiverDeterminationXsltRequest) {
        log.debug("POST /api/migration/receiver-determination-xslt. Body: {}", buildReceiverDeterminationXsltRequest);
        DiffReport diffReport = partnerDirectoryService.buildReceiverDeterminationXsltAndCompareWithExisting(buildReceiverDeterminationXsltRequest, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(diffReport);
    }

    /**
     * Works like buildReceiverDeterminationXslt, but for interface determination. The result is
     * again a DiffReport against the existing XSLT.
     */
    @PostMapping(path = "/interface-determination-xslt", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto buildInterfaceDeterminationXslt(@RequestBody BuildInterfaceDeterminationXsltRequest buildInterfaceDeterminationXsltRequest) {
        log.debug("POST /api/migration/interface-determination-xslt. Body: {}", buildInterfaceDeterminationXsltRequest);
        DiffReport diffReport = partnerDirectoryService.buildInterfaceDeterminationXsltAndCompareWithExisting(buildInterfaceDeterminationXsltRequest, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(diffReport);
    }

    /**
     * Passes only the request body to the profile service. Unlike most endpoints here, no
     * organization id is resolved.
     */
    @PostMapping(path = "/regenerate-names", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto regenerateNames(@RequestBody RegenerateNamesRequest regenerateNamesRequest) {
        log.debug("POST /api/migration/regenerate-names. Body: {}", regenerateNamesRequest);
        RegenerateNamesResponse regenerateNamesResponse = pipelineAllProfileService.regenerateNames(regenerateNamesRequest);
        return ResponseDto.create().data(regenerateNamesResponse);
    }

    /**
     * Reads one archive file from the archives directory. The body is the plain-text file name
     * relative to that directory.
     */
    @PostMapping(
        value = "/download-archive",
        consumes = MediaType.TEXT_PLAIN_VALUE,
        produces = MediaType.APPLICATION_OCTET_STREAM_VALUE
    )
    public void downloadByPath(@RequestBody String fileName, HttpServletResponse httpServletResponse) throws IOException {
        log.debug("POST /api/migration/download-archive. Body: {}", fileName);
        // Assigned on both the success and the error path, so the single write at the end always
        // has something to send.
        byte[] payload;
        try {
            // the requested archive must stay inside the archives directory
            Path archivesPath = Paths.get(piToCpiArchivesPath).toAbsolutePath().normalize();
            Path archivePath = Paths.get(piToCpiArchivesPath, fileName).toAbsolutePath().normalize();
            // Path.startsWith compares whole name elements, not characters. A sibling directory
            // named pi-to-cpi-archives-old therefore does not count as inside the base.
            if (!archivePath.startsWith(archivesPath)) {
                // Thrown inside the try on purpose. The catch below maps IllegalArgumentException
                // to 400, whereas a missing or unreadable file surfaces as an IOException and
                // becomes 404.
                throw new IllegalArgumentException("Invalid archive name: " + fileName);
            }
            // A name that resolves to the base directory itself passes the check above. Reading a
            // directory then throws an IOException, which ends in a 404.
            File file = archivePath.toFile();
            payload = FileUtils.readFileToByteArray(file);
            String contentDisposition = String.format("attachment; filename=\"%s\"", file.getName());
            String contentType = MediaType.TEXT_PLAIN_VALUE + ";charset=UTF-8";
            // The content headers are added only when the file was read successfully. On error the
            // response keeps only the status and the message body.
            httpServletResponse.addHeader(HttpHeaders.CONTENT_TYPE, contentType);
            httpServletResponse.addHeader(HttpHeaders.CONTENT_DISPOSITION, contentDisposition);
        } catch (Exception ex) {
            log.error("Cannot download archive by name {}: ", fileName, ex);
            // Only IllegalArgumentException gives 400. Any other failure, including an unreadable
            // path, gives 404.
            httpServletResponse.setStatus(ex instanceof IllegalArgumentException ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_NOT_FOUND);
            // On failure the body is the exception's short message in UTF-8, so the client
            // receives text rather than an archive.
            payload = ExceptionUtils.getMessage(ex).getBytes(StandardCharsets.UTF_8);
        }
        // The bytes go straight to the servlet output stream, since the method returns void. The
        // status and headers must therefore be final before this line.
        IOUtils.write(payload, httpServletResponse.getOutputStream());
    }

    @GetMapping(path = "/overview", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getMigrationOverviewData(@RequestParam(value = "tagIds", required = false) String[] tagIds,
                                            @RequestParam(value = "applyTagsFilterWithConjunction", required = false) boolean applyTagsFilterWithConjunction) {
        // As in the report endpoint, null tagIds become an empty list, and a missing conjunction
        // flag binds to false.
        List<String> tagIdsList = tagIds != null ? Arrays.asList(tagIds) : Collections.emptyList();
        log.debug("POST /api/migration/overview, tagIds = {}", tagIdsList);
        MigrationOverviewResponse migrationOverviewResponse = migrationOverviewService.buildMigrationOverview(tagIdsList, userSearchService.retrieveOrganizationId(), applyTagsFilterWithConjunction);
        return ResponseDto.create().data(migrationOverviewResponse)
            .editable(isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTDevOpsConfigurator"))
            .customProperty("admin", isAdmin());
    }

    /**
     * The B2B counterpart of the overview. It has the same tag handling and the same editable and
     * admin flags, but the overview is built by buildB2BMigrationOverview.
     */
    @GetMapping(path = "/b2b-overview", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getB2BMigrationOverviewData(@RequestParam(value = "tagIds", required = false) String[] tagIds,
                                            @RequestParam(value = "applyTagsFilterWithConjunction", required = false) boolean applyTagsFilterWithConjunction) {
        List<String> tagIdsList = tagIds != null ? Arrays.asList(tagIds) : Collections.emptyList();
        log.debug("POST /api/migration/b2b-overview, tagIds = {}", tagIdsList);
        B2BMigrationOverviewResponse b2BMigrationOverviewResponse = migrationOverviewService.buildB2BMigrationOverview(tagIdsList, userSearchService.retrieveOrganizationId(), applyTagsFilterWithConjunction);
        return ResponseDto.create().data(b2BMigrationOverviewResponse)
            .editable(isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTDevOpsConfigurator"))
            .customProperty("admin", isAdmin());
    }

    /**
     * Read access has no role restriction. editable tells the client whether the PUT below will
     * accept the caller.
     */
    @GetMapping(path = "/configuration", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getMigrationConfiguration() {
        log.debug("GET /api/migration/configuration");
        MigrationConfigurationResponse migrationConfigurationResponse = migrationConfigurationService.getMigrationConfiguration(userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(migrationConfigurationResponse).editable(isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTDevOpsConfigurator"));
    }

    /**
     * Saves the configuration for the caller's organization. The body carries no organization of
     * its own here, because it is added from the caller.
     */
    @PutMapping(path = "/configuration", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto saveMigrationConfiguration(@RequestBody MigrationConfiguration migrationConfiguration) {
        log.debug("PUT /api/migration/configuration. Body: {}", migrationConfiguration);
        migrationConfigurationService.saveMigrationConfiguration(migrationConfiguration, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Migration configuration was successfully saved");
    }

    /**
     * Lists the SWC names known for one PI agent, limited to the caller's organization.
     */
    @GetMapping(path = "/configuration/swc-names/{piAgentId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getAllSwcNamesByPiAgentId(@PathVariable("piAgentId") String piAgentId) {
        log.debug("GET /api/migration/configuration/swc-names/{}", piAgentId);
        List<String> swcNames = migrationConfigurationService.getAllSwcNamesByPiAgentId(piAgentId, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(swcNames);
    }

    /**
     * Links the selected PI and CPI integration objects within the caller's organization. Only
     * Admin or DevOpsConfigurator may do this, matching the editable flag.
     */
    @PostMapping(path = "/link-pi-and-cpi-objects", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto linkPiAndCpiObjects(@RequestBody LinkPiAndCpiObjectsRequest linkPiAndCpiObjectsRequest) {
        log.debug("POST /api/migration/link-pi-and-cpi-objects. Body: {}", linkPiAndCpiObjectsRequest);
        migrationOverviewService.linkPiAndCpiObjects(linkPiAndCpiObjectsRequest, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("CPI Integration objects were successfully linked with selected PI Integration objects");
    }

    /**
     * A DELETE that carries a JSON list in its body. The message reports the count the service
     * returns, which may be lower than the number of requests sent.
     */
    @DeleteMapping(path = "/delete-links-between-pi-and-cpi-objects")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto bulkDeleteLinksBetweenPiAndCpiObjects(@RequestBody List<DeleteLinkBetweenPiAndCpiObjectsRequest> deleteLinkBetweenPiAndCpiObjectsRequests) {
        log.debug("DELETE /api/migration/delete-links-between-pi-and-cpi-objects. Body: {}", deleteLinkBetweenPiAndCpiObjectsRequests);
        int deletedCount = migrationOverviewService.bulkDeleteLinksBetweenPiAndCpiObjects(deleteLinkBetweenPiAndCpiObjectsRequests, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message(String.format("%d migration record(s) were successfully deleted", deletedCount));
    }

    /**
     * Restricted to ROLE_IRTAdmin alone, narrower than the other write endpoints. Deletion is
     * scoped by both the given ids and the caller's organization, and the reported number is the
     * service's deleted count.
     */
    @DeleteMapping(path = "/b2b-migration-items")
    @Secured({"ROLE_IRTAdmin"})
    public ResponseDto deleteB2BMigrationItems(@RequestBody List<String> b2bMigrationItemIds) {
        log.debug("DELETE /api/migration/b2b-migration-items. Body: {}", b2bMigrationItemIds);
        int deletedCount = b2BMigrationItemDeletionService.deleteByIdsAndOrganizationId(b2bMigrationItemIds, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message(String.format("%d B2B migration record(s) were successfully deleted", deletedCount));
    }

    @GetMapping(path = "/migration-templates", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getMigrationTemplates() {
        log.debug("GET /api/migration/migration-templates");
        // Resolved once and reused for both the template lookup and the configuration lookup
        // below.
        String organizationId = userSearchService.retrieveOrganizationId();
        List<MigrationTemplate> migrationTemplates = migrationTemplateService.getMigrationTemplates(organizationId);
        // Every AdapterType constant is sent with the templates, whichever ones the saved
        // templates use.
        AdapterType[] adapterTypeValues = AdapterType.values();
        MigrationConfigurationResponse migrationConfiguration = migrationConfigurationService.getMigrationConfiguration(organizationId);
        return ResponseDto.create().data(MigrationTemplatesResponse.of(migrationTemplates, migrationConfiguration, adapterTypeValues));
    }

    /**
     * Creating or updating a template needs one of the three DevOps roles, the same set as
     * migrate. The success message calls these channel mapping templates.
     */
    @PostMapping(path = "/migration-templates", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto saveMigrationTemplate(@RequestBody SaveMigrationTemplateRequest saveMigrationTemplateRequest) {
        log.debug("POST /api/migration/migration-templates. Request body: {}", saveMigrationTemplateRequest);
        migrationTemplateService.saveMigrationTemplate(saveMigrationTemplateRequest, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Channel mapping template was saved");
    }

    @DeleteMapping(path = "/migration-templates/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto deleteMigrationTemplate(@PathVariable("id") String migrationTemplateId) {
        log.debug("DELETE /api/migration/migration-templates/{}", migrationTemplateId);
        migrationTemplateService.deleteMigrationTemplate(migrationTemplateId, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Channel mapping template was deleted");
    }

    /**
     * Builds an XSLT template text from one iFlow tracked object and one of its model step ids
     * within the caller's organization, and returns it as a string.
     */
    @PostMapping(path = "/migration-templates/generate-xslt-template", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto generateXsltTemplate(@RequestBody GenerateXsltTemplateRequest request) {
        log.debug("POST /api/migration-templates/generate-xslt-template");
        String result = migrationTemplateService.generateXsltTemplate(
            request.getIflowTrackedObjectId(), request.getModelStepId(), userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(result);
    }

    /**
     * Applies the given XSLT text to the given PI channel XML, for the iFlow and profile type in
     * the request, and returns the transformed result as a string.
     */
    @PostMapping(path = "/migration-templates/run-xslt-template", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto runXsltTemplate(@RequestBody RunXsltTemplateRequest request) {
        log.debug("POST /api/migration-templates/run-xslt-template");
        String result = migrationTemplateService.runXsltTemplate(
            request.getSourcePiChannelXml(),
            request.getXsltTemplate(),
            request.getIflowTrackedObjectId(),
            request.getProfileType(),
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(result);
    }

    @GetMapping(path = "/pi-functions/{piFunctionLibraryTrackedObjectId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getPiFunctions(@PathVariable("piFunctionLibraryTrackedObjectId") String piFunctionLibraryTrackedObjectId) {
        log.debug("GET /api/migration/pi-functions/{}", piFunctionLibraryTrackedObjectId);
        String organizationId = userSearchService.retrieveOrganizationId();
        // The tracked object is looked up by id and organization, and its internal payload id then
        // selects the blob. The function library content therefore comes from that blob, not from
        // the tracked object itself.
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(piFunctionLibraryTrackedObjectId, organizationId);
        BlobStoreEntry internalPayloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getInternalPayloadId(), organizationId);
        // A new parser is built on every request, so no parser state is shared between calls.
        UserDefinedFunctionParser userDefinedFunctionParser = new UserDefinedFunctionParser(new FunctionBuilder(), null);
        // The stored payload is decompressed before parsing, and the list of parsed functions is
        // returned as is.
        List<FunctionData> functionDataList = userDefinedFunctionParser.parseFunctionLibraryAndReturnFunctionDataList(internalPayloadEntry.getDecompressedPayload());
        return ResponseDto.create().data(functionDataList);
    }

    @GetMapping(path = "/b2b-migration-data/b2b-migration-items/{operationMappingId}/{cpiAgentId}")
    public ResponseDto getB2BMigrationItems(@PathVariable("operationMappingId") String operationMappingId, @PathVariable("cpiAgentId") String cpiAgentId) {
        log.debug("GET /api/migration/b2b-migration-data/b2b-migration-items/{}/{}", operationMappingId, cpiAgentId);
        String organizationId = userSearchService.retrieveOrganizationId();
        // Filters migration items by operation mapping id and CPI agent id, both taken from the
        // path, and by the caller's organization.
        List<B2BMigrationItem> b2bMigrationItems = b2BMigrationService.getB2BMigrationItemsByOperationMappingIdAndCpiAgentId(operationMappingId, cpiAgentId, organizationId);
        return ResponseDto.create().data(b2bMigrationItems);
    }

    @GetMapping(path = "/b2b-migration-data/b2b-migration-items/{id}")
    public ResponseDto getB2BMigrationItemById(@PathVariable("id") String id) {
        log.debug("GET /api/migration/b2b-migration-data/b2b-migration-items/{}", id);
        // Fetches a single item by id, scoped to the caller's organization.
        B2BMigrationItem b2bMigrationItem = b2BMigrationService.getB2BMigrationItemByIdAndOrganizationId(id, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(b2bMigrationItem);
    }

    @GetMapping(path = "/b2b-migration-data/company-systems/{agreementTemplateId}")
    public ResponseDto getSystemsByAgreementTemplateGroupId(@PathVariable("agreementTemplateId") String agreementTemplateId) {
        log.debug("GET /api/migration/b2b-migration-data/company-systems/{}", agreementTemplateId);
        String organizationId = userSearchService.retrieveOrganizationId();
        // Despite the method name, the path id goes directly to getAgreementTemplateData, and the
        // whole AgreementTemplateData is returned.
        AgreementTemplateData agreementTemplateData = b2bObjectsServiceFacade.getAgreementTemplateData(agreementTemplateId, organizationId);
        return ResponseDto.create().data(agreementTemplateData);
    }

    @GetMapping(path = "/b2b-migration-data/partner-profile-systems/{partnerProfileId}")
    public ResponseDto getSystemsByPartnerProfileGroupId(@PathVariable("partnerProfileId") String partnerProfileGroupId) {
        log.debug("GET /api/migration/b2b-migration-data/partner-profile-systems/{}", partnerProfileGroupId);
        String organizationId = userSearchService.retrieveOrganizationId();
        PartnerProfileData partnerProfileData = b2bObjectsServiceFacade.getPartnerProfileData(partnerProfileGroupId, organizationId);
        return ResponseDto.create().data(partnerProfileData);
    }

    @GetMapping(path = "/b2b-migration-data/communication-partner-systems/{communicationPartnerGroupId}")
    public ResponseDto getSystemsByCommunicationPartnerGroupId(@PathVariable("communicationPartnerGroupId") String communicationPartnerGroupId) {
        log.debug("GET /api/migration/b2b-migration-data/communication-partner-systems/{}", communicationPartnerGroupId);
        String organizationId = userSearchService.retrieveOrganizationId();
        // Communication partners are returned as PartnerProfileData, the same type as partner
        // profiles, but the data is fetched through the communication-partner method of the
        // facade.
        PartnerProfileData communicationPartnerData = b2bObjectsServiceFacade.getCommunicationPartnerProfileData(communicationPartnerGroupId, organizationId);
        return ResponseDto.create().data(communicationPartnerData);
    }

    /**
     * Called by the four process endpoints before they start a process. The request is changed in
     * place, so identity and organization always come from the authenticated session.
     */
    private void initUserRelatedFieldsInRequest(AbstractProcessRequest abstractProcessRequest) {
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        abstractProcessRequest.setCurrentUserName(currentUser.getName());
        abstractProcessRequest.setCurrentUserTechnicalId(currentUser.getTechnicalId());
        abstractProcessRequest.setOrganizationId(currentUser.getOrganizationId());
    }

    /**
     * Builds the download name for the overview report from the applied tags and the current time.
     */
    private String defineMigrationOverviewReportName(List<Tag> tagsFilter) {
        // FastDateFormat instances are thread-safe and cached. The timestamp uses the server's
        // default time zone.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        Date currentDate = new Date();
        // Both null and empty tag lists take this branch, which gives migration-overview- followed
        // by the timestamp and .xlsx.
        if (CollectionUtils.isEmpty(tagsFilter)) {
            return String.format("migration-overview-%s.xlsx", dateFormat.format(currentDate));
        } else {
            List<String> tagNames = Utils.getValuesList(tagsFilter, Tag::getName);
            // Tag names are joined with underscores in list order. For example, tags named A and B
            // give migration-overview-A_B- followed by the yyyyMMdd-HHmmss timestamp and .xlsx.
            return String.format("migration-overview-%s-%s.xlsx", String.join("_", tagNames), dateFormat.format(currentDate));
        }
    }
}
