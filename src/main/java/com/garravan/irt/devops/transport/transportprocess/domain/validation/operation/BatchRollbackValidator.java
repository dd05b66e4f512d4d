package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchRollbackRequest;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * A batch is rolled back as a whole, so none of its transports may still have an import running.
 */
@Slf4j
@Service
public class BatchRollbackValidator {

    public void requireThatTransportsForBatchRollbackDoNotHaveIncompleteImports(List<Transport> transports, BatchRollbackRequest request) {
        List<String> transportsWithRunningImport = transports.stream()
            .filter(transport -> {
                Transport.ImportProcessInfo importProcessInfo = transport.getDeserializedAdditionalData().getImportProcessInfo();
                return importProcessInfo != null && importProcessInfo.getRequestId() != null && importProcessInfo.getEndDate() == null;
            })
            .map(Transport::getTechnicalTransportId)
            .collect(Collectors.toList());
        if (!transportsWithRunningImport.isEmpty()) {
            throw new ApplicationException(String.format(
                "Batch %s can't be rolled back while transports %s are being imported",
                request.getBatchId(), transportsWithRunningImport
            ));
        }
    }
}
