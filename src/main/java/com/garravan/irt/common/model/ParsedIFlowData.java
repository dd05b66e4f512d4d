package com.garravan.irt.common.model;

import com.garravan.irt.common.model.cpiobjectmodel.ReceiverMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What is read from the BPMN model of an iFlow: its senders and receivers, the names of its steps,
 * the steps that finish a run, its send steps and whether it uses a parallel multicast.
 */
@Data
@NoArgsConstructor
public class ParsedIFlowData implements Serializable {

    private List<SenderMetadata> senderMetadataList = new ArrayList<>();

    private List<ReceiverMetadata> receiverMetadataList = new ArrayList<>();

    private List<String> finishingModelStepIds = new ArrayList<>();

    private Map<String, String> modelStepIdToName = new LinkedHashMap<>();

    private List<String> sendStepIds = new ArrayList<>();

    private boolean hasParallelMulticastAndNotUpdatedManuallyYet;
}
