package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Registers transport processes and keeps them, by request id, in the cluster-wide map their
 * results are synced to, so any node can report on them.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportProcessManager {

    /**
     * Same map that {@link TransportProcess#syncResult()} writes to.
     */
    static final String TRANSPORT_PROCESS_MAP = "transportProcessMap";

    private final HazelcastInstance hazelcastInstance;

    /**
     * Creates one process per request, with one result item per target transport item (the
     * version to upload is the tracked object of the item's source or previous transport item),
     * and stores them.
     */
    public List<TransportProcess> registerNewTransportProcesses(List<StartTransportProcessRequest> startTransportProcessRequests) {
        return startTransportProcessRequests.stream()
            .map(this::registerNewTransportProcess)
            .collect(Collectors.toList());
    }

    public Optional<TransportProcess> getTransportProcess(String transportProcessId) {
        if (transportProcessId == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(getTransportProcessMap().get(transportProcessId));
    }

    public boolean isTransportProcessRegistered(String transportProcessId) {
        return transportProcessId != null && getTransportProcessMap().containsKey(transportProcessId);
    }

    public void updateTransportProcess(TransportProcess transportProcess) {
        getTransportProcessMap().set(transportProcess.getRequestId(), transportProcess);
    }

    private TransportProcess registerNewTransportProcess(StartTransportProcessRequest startTransportProcessRequest) {
        TransportProcess transportProcess = new TransportProcess(startTransportProcessRequest);
        transportProcess.setStage(TransportProcessStage.REGISTERED);

        List<TransportItem> transportItems = startTransportProcessRequest.getTransport().getTransportItems();
        Map<String, TransportItem> idToTransportItem = transportItems.stream()
            .collect(Collectors.toMap(TransportItem::getId, Function.identity(), (first, second) -> first));
        for (TransportItem targetTransportItem : startTransportProcessRequest.getTargetTransportItems()) {
            TransportItem sourceTransportItem = idToTransportItem.get(targetTransportItem.getSourceTransportItemId());
            TransportItem prevTransportItem = targetTransportItem.getPrevTransportItemId() != null
                ? idToTransportItem.get(targetTransportItem.getPrevTransportItemId())
                : sourceTransportItem;
            TrackedObject sourceTrackedObject = sourceTransportItem != null ? sourceTransportItem.getTrackedObject() : null;
            TrackedObject prevTrackedObject = prevTransportItem != null ? prevTransportItem.getTrackedObject() : sourceTrackedObject;
            transportProcess.getResultItems().add(
                ObjectTransportContext.builder()
                    .transportItemId(targetTransportItem.getId())
                    .sourceTrackedObject(sourceTrackedObject)
                    .prevTrackedObject(prevTrackedObject)
                    .build()
            );
        }
        transportProcess.logProgress(String.format(
            "Transport process %s of transport %s registered",
            startTransportProcessRequest.getTransportProcessType(),
            startTransportProcessRequest.getTransport().getTechnicalTransportId()
        ));
        updateTransportProcess(transportProcess);
        return transportProcess;
    }

    private IMap<String, TransportProcess> getTransportProcessMap() {
        return hazelcastInstance.getMap(TRANSPORT_PROCESS_MAP);
    }
}
