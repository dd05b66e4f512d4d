package com.garravan.irt.devops.transport.transportprocess.api;

import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchRollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CheckImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CompleteBatchImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CompleteTransportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.RollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartMultipleTransportProcessesResult;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartSingleTransportProcessResult;

/**
 * Starts transport processes (import, rollback, completion, batch and check import) asynchronously
 * and returns the ids of the registered processes.
 */
public interface StartTransportProcessApi {

    StartSingleTransportProcessResult importTransport(ImportRequest request);

    StartMultipleTransportProcessesResult completeTransports(CompleteTransportRequest request);

    StartMultipleTransportProcessesResult importTransportsInBatch(BatchImportRequest request);

    StartMultipleTransportProcessesResult completeBatchImport(CompleteBatchImportRequest request);

    StartSingleTransportProcessResult rollbackTransport(RollbackRequest request);

    StartMultipleTransportProcessesResult rollbackTransportsInBatch(BatchRollbackRequest request);

    StartMultipleTransportProcessesResult checkImportForPiFileOrCtsTransports(CheckImportRequest request);
}
