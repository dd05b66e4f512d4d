/*
 * Exposes REST endpoints under /api/message-monitor that read, build, create, update and delete
 * message monitor filters, and that fetch message processing logs, runtime artifacts, filter roles
 * and attachment metadata, and download attachments. Every handler except the filtering-condition
 * builder resolves the caller's organization through UserSearchService and passes it to
 * MessageMonitorFilterService, which does the actual work. The single-filter reads and the
 * download share one access rule: the IRT admin role, or the private full-access check at the
 * bottom of the class. Create, update and delete are limited to admin and configurator roles by
 * @Secured. The download chains several steps in a fixed order: load attachment metadata, refuse
 * confidential messages, load the filter, check access, fetch the bytes, then set the response
 * headers from the payload type and the attachment name.
 */
package com.garravan.irt.rest;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.cpi.entity.AdditionalPayloadType;
import com.garravan.irt.common.dto.request.DownloadAttachmentRequest;
import com.garravan.irt.common.dto.request.MessageMonitorFilterRequest;
import com.garravan.irt.common.dto.response.GetAttachmentsMetadataAndLinksResponse;
import com.garravan.irt.common.dto.response.GetMessageMonitorFilterResponse;
import com.garravan.irt.common.dto.response.GetMessageProcessingLogsResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.MessageMonitorFilter;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.supporttool.MessageMonitorFilterService;
import com.garravan.irt.testing.polling.pi.webpagescraping.dto.GetMessageProcessingLogsRequest;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static com.garravan.commons.DocumentHelper.getExtensionByFileType;
import static com.garravan.commons.DocumentHelper.identifyFileType;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.APPLICATION_OCTET_STREAM_VALUE;
import static org.springframework.http.MediaType.TEXT_PLAIN_VALUE;

@RestController
@RequestMapping("/api/message-monitor")
@Slf4j
@RequiredArgsConstructor
public class MessageMonitorController {

    /**
     * Gives handlers the organization ID and the current user with roles; each handler asks for
     * these per request and keeps nothing between calls.
     */
    private final UserSearchService userSearchService;

    private final MessageMonitorFilterService messageMonitorFilterService;

    @GetMapping(produces = APPLICATION_JSON_VALUE)
    public ResponseDto getMessageMonitorFilters(@RequestParam("agentId") String agentId) {

        log.debug("GET /api/message-monitor?agentId={}", agentId);

        // The service receives the organization and the full user alongside the agent ID, so any
        // narrowing of the list by organization or user happens there.
        List<MessageMonitorFilter> messageMonitorFilters = messageMonitorFilterService.getMessageMonitorFiltersByAgentId(
                agentId,
                userSearchService.retrieveOrganizationId(),
                userSearchService.retrieveCurrentUserWithRoles()
        );

        // The editable flag is true when the caller holds either authority; these are the same two
        // roles the @Secured annotations below require for create, update and delete.
        return ResponseDto.create().data(messageMonitorFilters)
                .editable(AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                        || AuthorizationUtils.isAuthorityGranted("ROLE_IRTConfigurator"));
    }

    @GetMapping(path = "/{id}", produces = APPLICATION_JSON_VALUE)
    public ResponseDto getMessageMonitorFilterById(@PathVariable("id") String id) {

        log.debug("GET /api/message-monitor/{}", id);

        // The user is loaded once and used twice: for the service lookup and for the
        // payload-visibility check.
        User user = userSearchService.retrieveCurrentUserWithRoles();

        MessageMonitorFilter messageMonitorFilter = messageMonitorFilterService.getMessageMonitorFilterById(
                id,
                userSearchService.retrieveOrganizationId(),
                user
        );

        // The admin check runs first and short-circuits the OR. Example: a non-admin whose filter
        // roles contain the filter's full-access role sees payloads only when the filter does not
        // restrict by user role. If it does restrict, that user needs the monitoring-operator role
        // instead.
        boolean canSeePayloads = user.getUserRoles().contains(UserRole.IRT_ADMIN.getName())
                || checkIfUserHasFullAccessToMessageMonitor(messageMonitorFilter, user);

        GetMessageMonitorFilterResponse getMessageMonitorFilterResponse = new GetMessageMonitorFilterResponse(
                messageMonitorFilter,
                canSeePayloads
        );

        return ResponseDto.create().data(getMessageMonitorFilterResponse);
    }

    @GetMapping(path = "/{systemId}/{name}", produces = APPLICATION_JSON_VALUE)
    public ResponseDto getMessageMonitorFilterBySystemIdAndName(
            @PathVariable("systemId") String systemId,
            @PathVariable("name") String name
    ) {

        log.debug("GET /api/message-monitor/{}/{}", systemId, name);

        User user = userSearchService.retrieveCurrentUserWithRoles();

        MessageMonitorFilter messageMonitorFilter = messageMonitorFilterService.getMessageMonitorFilterBySystemIdAndName(
                systemId,
                name,
                userSearchService.retrieveOrganizationId(),
                user
        );

        // This applies the same rule as the by-id endpoint, but the full-access check is computed
        // before the admin test, so it runs even for admins.
        boolean canSeePayloadsBasedOnRestrictByUserRole = checkIfUserHasFullAccessToMessageMonitor(messageMonitorFilter, user);

        boolean canSeePayloads = user.getUserRoles().contains(UserRole.IRT_ADMIN.getName())
                || canSeePayloadsBasedOnRestrictByUserRole;

        GetMessageMonitorFilterResponse getMessageMonitorFilterResponse = new GetMessageMonitorFilterResponse(
                messageMonitorFilter,
                canSeePayloads
        );

        return ResponseDto.create().data(getMessageMonitorFilterResponse);
    }

    @PostMapping(path = "/build-filtering-condition", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseDto buildFilteringCondition(@RequestBody MessageMonitorFilterRequest messageMonitorFilterRequest) {

        log.debug("POST /api/message-monitor/build-filtering-condition. Request body: {}", messageMonitorFilterRequest);

        // Only builds the condition string from the request and returns it; this handler neither
        // looks up the organization nor stores anything.
        String filteringCondition = messageMonitorFilterService.buildFilteringCondition(messageMonitorFilterRequest);

        return ResponseDto.create().data(filteringCondition);
    }

    @PostMapping(consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator"})
    public ResponseDto createMessageMonitorFilter(@RequestBody MessageMonitorFilterRequest createMessageMonitorFilterRequest) {

        log.debug("POST /api/message-monitor. Request body: {}", createMessageMonitorFilterRequest);

        // Creation is keyed by the organization alone; the current user is not passed to the
        // service.
        messageMonitorFilterService.createMessageMonitorFilter(
                createMessageMonitorFilterRequest,
                userSearchService.retrieveOrganizationId()
        );

        return ResponseDto.create().message("Message Monitor Filter was successfully created");
    }

    @PutMapping(path = "/{id}", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator"})
    public ResponseDto updateMessageMonitorFilter(
            @PathVariable("id") String id,
            @RequestBody MessageMonitorFilterRequest updateMessageMonitorFilterRequest
    ) {

        log.debug("PUT /api/message-monitor/{}. Request body: {}", id, updateMessageMonitorFilterRequest);

        // The filter to update is identified by the path id together with the caller's
        // organization.
        messageMonitorFilterService.updateMessageMonitorFilter(
                id,
                updateMessageMonitorFilterRequest,
                userSearchService.retrieveOrganizationId()
        );

        return ResponseDto.create().message("Message Monitor Filter was successfully updated");
    }

    @DeleteMapping(path = "/{id}", produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator"})
    public ResponseDto deleteMessageMonitorFilter(@PathVariable("id") String id) {

        log.debug("DELETE /api/message-monitor/{}", id);

        // Deletion uses the same path id plus organization pairing as update.
        messageMonitorFilterService.deleteMessageMonitorFilter(
                id,
                userSearchService.retrieveOrganizationId()
        );

        return ResponseDto.create().message("Message Monitor Filter was successfully deleted");
    }

    @PostMapping(path = "/message-processing-logs", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseDto getMessageProcessingLogs(@RequestBody GetMessageProcessingLogsRequest getMessageProcessingLogsRequest) {

        log.debug("POST /api/message-monitor/message-processing-logs. Request body: {}", getMessageProcessingLogsRequest);

        // The last argument is fixed to false for every call from this endpoint. Its meaning is
        // decided by the service.
        GetMessageProcessingLogsResponse getMessageProcessingLogsResponse = messageMonitorFilterService.getMessageProcessingLogs(
                getMessageProcessingLogsRequest,
                userSearchService.retrieveOrganizationId(),
                userSearchService.retrieveCurrentUserWithRoles(),
                false
        );

        return ResponseDto.create().data(getMessageProcessingLogsResponse);
    }

    @GetMapping(path = "/runtime-artifacts", produces = APPLICATION_JSON_VALUE)
    public ResponseDto getRuntimeArtifacts(
            @RequestParam("agentId") String agentId,
            @RequestParam(value = "runtimeLocationId", required = false) String runtimeLocationId
    ) {

        log.debug("GET /api/message-monitor/runtime-artifacts?agentId={}&runtimeLocationId={}", agentId, runtimeLocationId);

        // runtimeLocationId is optional, so it reaches the service as null when the query
        // parameter is omitted.
        List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> runtimeArtifacts = messageMonitorFilterService.getRuntimeArtifacts(
                agentId,
                runtimeLocationId,
                userSearchService.retrieveOrganizationId()
        );

        return ResponseDto.create().data(runtimeArtifacts);
    }

    @GetMapping(path = "/roles", produces = APPLICATION_JSON_VALUE)
    public ResponseDto getAllMessageMonitorFilterRoles() {

        log.debug("GET /api/message-monitor/roles");

        // The role list is looked up per organization, not per user.
        List<String> messageMonitorFilterRoles = messageMonitorFilterService.getAllMessageMonitorFilterRoles(userSearchService.retrieveOrganizationId());

        return ResponseDto.create().data(messageMonitorFilterRoles);
    }

    @GetMapping(path = "/{id}/attachments-metadata-and-links/{messageGuid}", produces = APPLICATION_JSON_VALUE)
    public ResponseDto getAttachmentsMetadataAndLinks(
            @PathVariable("id") String id,
            @PathVariable("messageGuid") String messageGuid
    ) {
        log.debug("GET /api/message-monitor/{}/attachments-metadata-and-links/{}", id, messageGuid);

        // Both path values and the caller's identity go to the service. The same call is reused by
        // the download endpoint to read the correlation ID.
        GetAttachmentsMetadataAndLinksResponse getAttachmentsMetadataAndLinksResponse = messageMonitorFilterService.getAttachmentsMetadataAndLinks(
                id,
                messageGuid,
                userSearchService.retrieveOrganizationId(),
                userSearchService.retrieveCurrentUserWithRoles()
        );

        return ResponseDto.create().data(getAttachmentsMetadataAndLinksResponse);
    }

    @PostMapping(path = "/{id}/attachments/download", produces = APPLICATION_OCTET_STREAM_VALUE)
    public byte[] downloadAttachment(
            @PathVariable("id") String id,
            @RequestBody DownloadAttachmentRequest downloadAttachmentRequest,
            HttpServletResponse httpServletResponse
    ) {
        log.debug("#GET /api/message-monitor/{}/attachments/download. Request body: {}", id, downloadAttachmentRequest);

        String organizationId = userSearchService.retrieveOrganizationId();

        User user = userSearchService.retrieveCurrentUserWithRoles();

        // Metadata is loaded before anything else because its correlation ID decides whether the
        // download may proceed at all.
        GetAttachmentsMetadataAndLinksResponse attachmentsMetadataAndLinks = messageMonitorFilterService.getAttachmentsMetadataAndLinks(
                id,
                downloadAttachmentRequest.getMessageGuid(),
                organizationId,
                user
        );

        // Correlation IDs starting with "IRT_conf" are refused before the filter is loaded or any
        // role is checked, so even admins cannot download these attachments.
        if (attachmentsMetadataAndLinks.getCorrelationId().startsWith("IRT_conf")) {
            throw new ApplicationException(String.format("Message related to correlationId %s has confidential data", attachmentsMetadataAndLinks.getCorrelationId()));
        }

        // The filter is loaded separately from the metadata because the role check needs its
        // access settings, and the byte fetch needs its agent ID and runtime location.
        MessageMonitorFilter messageMonitorFilter = messageMonitorFilterService.getMessageMonitorFilterById(
                id,
                organizationId,
                user
        );

        boolean canDownloadAttachmentsBasedOnRestrictByUserRole = checkIfUserHasFullAccessToMessageMonitor(messageMonitorFilter, user);

        // Both conditions must hold to reject: the user is not an admin and also fails the
        // full-access check. Example: an admin always passes, while a non-admin without the
        // required role gets an ApplicationException naming them.
        if (!user.getUserRoles().contains(UserRole.IRT_ADMIN.getName()) && !canDownloadAttachmentsBasedOnRestrictByUserRole) {
            throw new ApplicationException(String.format("User %s is not allowed to download attachments of this Message Monitor Filter", user.getName()));
        }

        // The agent and runtime location come from the stored filter, not from the request body;
        // the request supplies only what identifies the attachment.
        byte[] attachment = messageMonitorFilterService.getAttachment(
                downloadAttachmentRequest,
                messageMonitorFilter.getAgentId(),
                messageMonitorFilter.getDeserializedAdditionalData().getRuntimeLocationId(),
                organizationId
        );

        // Data store entries are sent as a zip named after the attachment. For example, the name
        // "orders" produces the filename "orders.zip".
        if (downloadAttachmentRequest.getPayloadType().equals(AdditionalPayloadType.DATA_STORE_ENTRY)) {
            httpServletResponse.addHeader("content-type", APPLICATION_OCTET_STREAM_VALUE);
            httpServletResponse.setHeader("Content-Disposition", String.format("attachment; filename=\"%s.zip\"", downloadAttachmentRequest.getAttachmentName()));
        } else {
            // Every other payload type is labelled as UTF-8 plain text, whatever the bytes
            // actually contain.
            httpServletResponse.addHeader("content-type", TEXT_PLAIN_VALUE + ";charset=UTF-8");

            // Any dot counts as an extension. "report.xml" and "v1.2_log" are both used unchanged.
            // A name like "invoice" gets an extension derived by sniffing the downloaded bytes
            // with identifyFileType.
            if (!downloadAttachmentRequest.getAttachmentName().contains(".")) {
                FileType fileType = identifyFileType(attachment);

                httpServletResponse.setHeader("Content-Disposition",
                        String.format("attachment; filename=\"%s.%s\"", downloadAttachmentRequest.getAttachmentName(), getExtensionByFileType(fileType)));
            } else {
                httpServletResponse.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", downloadAttachmentRequest.getAttachmentName()));
            }
        }

        // The raw bytes become the response body, sent with the headers set above.
        return attachment;
    }

    /**
     * When the filter restricts access by user role, only the GARRAVAN_MESSAGE_MONITORING_OPERATOR
     * role grants full access. Otherwise the user needs the filter's own full-access role among
     * their message monitor filter roles. Admin handling is left to the callers.
     */
    private boolean checkIfUserHasFullAccessToMessageMonitor(MessageMonitorFilter messageMonitorFilter, User user) {
        // Example: a filter with restrictAccessByUserRole false and full-access role "X" grants
        // access to any user whose message monitor filter roles contain "X", even without the
        // operator role.
        return messageMonitorFilter.isRestrictAccessByUserRole()
                ? user.getUserRoles().contains(UserRole.GARRAVAN_MESSAGE_MONITORING_OPERATOR.getName())
                : user.getMessageMonitorFilterRoles().contains(messageMonitorFilter.getFullAccessRole());
    }
}
