package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Refuses to run a transport into a landscape item that requires approval while the transport
 * waits for it, was declined, or when the user isn't one of the item's reviewers.
 */
@Slf4j
@Service
public class TransportPermissionsValidator {

    public void requireThatUserAllowedToDoTransport(StartTransportProcessRequest startTransportProcessRequest) {
        if (startTransportProcessRequest.isSkipPermissionsCheck()) {
            return;
        }
        Transport transport = startTransportProcessRequest.getTransport();
        LandscapeItem targetLandscapeItem = startTransportProcessRequest.getTargetLandscapeItem();
        if (!targetLandscapeItem.isRequireApproval() || startTransportProcessRequest.isRollback()) {
            return;
        }
        if (TransportStatus.WAITING_FOR_APPROVAL == transport.getStatus() || TransportStatus.DECLINED == transport.getStatus()) {
            throw new ApplicationException(String.format(
                "Transport %s to %s requires approval, its status is %s",
                transport.getTechnicalTransportId(), targetLandscapeItem.getSystemDescription(), transport.getStatus()
            ));
        }
        String userTechnicalId = startTransportProcessRequest.getCreatorUserTechnicalId();
        boolean reviewer = targetLandscapeItem.getDeserializedAdditionalData() != null
            && targetLandscapeItem.getDeserializedAdditionalData().getReviewerEmails()
                .stream()
                .anyMatch(email -> email.equalsIgnoreCase(userTechnicalId));
        if (!reviewer) {
            throw new ApplicationException(String.format(
                "User %s isn't allowed to transport %s to %s: only its reviewers are",
                startTransportProcessRequest.getCreatorUserName(), transport.getTechnicalTransportId(), targetLandscapeItem.getSystemDescription()
            ));
        }
    }
}
