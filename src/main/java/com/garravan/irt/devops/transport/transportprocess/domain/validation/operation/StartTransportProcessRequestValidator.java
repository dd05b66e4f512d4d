package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Checks that a transport process may start: the transport can be imported (or rolled back),
 * no other process of it runs, the user may do it and its objects are licensed.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class StartTransportProcessRequestValidator {

    private final TransportPermissionsValidator transportPermissionsValidator;
    private final TransportLicenseValidator transportLicenseValidator;

    public void validateStartTransportProcessRequest(StartTransportProcessRequest startTransportProcessRequest) {
        Transport transport = startTransportProcessRequest.getTransport();
        if (startTransportProcessRequest.isRollback()) {
            if (!transport.isPossibleToRollback()) {
                throw new ApplicationException(String.format("Transport %s can't be rolled back", transport.getTechnicalTransportId()));
            }
        } else if (!transport.isPossibleToImport()) {
            throw new ApplicationException(String.format("Transport %s can't be imported", transport.getTechnicalTransportId()));
        }
        Transport.ImportProcessInfo importProcessInfo = transport.getDeserializedAdditionalData().getImportProcessInfo();
        if (importProcessInfo != null && importProcessInfo.getRequestId() != null && importProcessInfo.getEndDate() == null) {
            throw new ApplicationException(String.format(
                "Transport %s is being processed by transport process %s",
                transport.getTechnicalTransportId(), importProcessInfo.getRequestId()
            ));
        }
        transportPermissionsValidator.requireThatUserAllowedToDoTransport(startTransportProcessRequest);
        transportLicenseValidator.requireThatSourceObjectsRelatedToTransportAreLicensed(
            transport, startTransportProcessRequest.getReplicationProcessId() != null
        );
    }
}
