package com.garravan.irt.devops.transport;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.rest.publicapi.v1.dto.ProcessApprovalRequestV1;
import com.garravan.irt.devops.transport.transportprocess.api.StartTransportProcessApi;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Approves or declines the import of a transport into the next landscape item when that item
 * requires approval; only the item's reviewers may do it.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportApprovalService {

    private final TransportDao transportDao;
    private final TransportSearchService transportSearchService;
    private final StartTransportProcessApi startTransportProcessApi;
    /**
     * Runs the approvals asked for asynchronously.
     */
    private final ExecutorService approvalExecutor = Executors.newVirtualThreadPerTaskExecutor();

    /**
     * Approved: the transport leaves WAITING_FOR_APPROVAL and, when asked, its import starts.
     * Declined: the transport becomes DECLINED and inactive.
     */
    public void processApproval(String transportId,
                                ProcessApprovalRequestV1 approvalRequest,
                                String organizationId,
                                String currentUserTechnicalId,
                                String currentUserName) {
        Transport transport = transportSearchService.getTransportByIdWithLinks(transportId, organizationId);
        if (Arrays.asList(TransportStatus.finalStatuses()).contains(transport.getStatus())) {
            throw new ApplicationException(String.format(
                "Transport %s is %s, it can't be approved or declined", transport.getTechnicalTransportId(), transport.getStatus()
            ));
        }
        String landscapeItemIdToImportTo = transport.getLandscapeItemIdToImportTo();
        LandscapeItem landscapeItemToImportTo = landscapeItemIdToImportTo != null
            ? transport.getLandscape().getLandscapeItemById(landscapeItemIdToImportTo)
            : null;
        if (landscapeItemToImportTo == null || !landscapeItemToImportTo.isRequireApproval()) {
            throw new ApplicationException(String.format(
                "Transport %s doesn't require approval", transport.getTechnicalTransportId()
            ));
        }
        List<String> reviewerEmails = landscapeItemToImportTo.getDeserializedAdditionalData() != null
            ? landscapeItemToImportTo.getDeserializedAdditionalData().getReviewerEmails()
            : List.of();
        if (reviewerEmails.stream().noneMatch(email -> email.equalsIgnoreCase(currentUserTechnicalId))) {
            throw new ApplicationException(String.format(
                "User %s isn't a reviewer of %s", currentUserName, landscapeItemToImportTo.getSystemDescription()
            ));
        }

        if (approvalRequest.isApproved()) {
            transport.setStatus(TransportStatus.IN_PROGRESS);
            transportDao.update(transport);
            log.info("Transport {} approved for {} by {}", transport.getTechnicalTransportId(), landscapeItemToImportTo.getSystemDescription(), currentUserName);
            if (approvalRequest.isImportAfterApproval()) {
                startTransportProcessApi.importTransport(ImportRequest.create(
                    transport.getId(), false, false, currentUserName, currentUserTechnicalId, organizationId, false
                ));
            }
        } else {
            transport.setStatus(TransportStatus.DECLINED);
            transport.setActive(false);
            transportDao.update(transport);
            log.info("Transport {} declined for {} by {}: {}", transport.getTechnicalTransportId(),
                landscapeItemToImportTo.getSystemDescription(), currentUserName, approvalRequest.getComment());
        }
    }

    /**
     * Same as {@link #processApproval}, run in the background; a failure is logged.
     */
    public void processApprovalAsynchronously(String transportId,
                                              ProcessApprovalRequestV1 approvalRequest,
                                              String organizationId,
                                              String currentUserTechnicalId,
                                              String currentUserName) {
        approvalExecutor.execute(() -> {
            try {
                processApproval(transportId, approvalRequest, organizationId, currentUserTechnicalId, currentUserName);
            } catch (RuntimeException ex) {
                log.error("Approval of transport {} by {} failed: {}", transportId, currentUserName, ex.getMessage(), ex);
            }
        });
    }
}
