package com.garravan.irt.common.model.supporttool.dto;

import com.garravan.irt.common.model.RunStepProperty;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An alert attachment as shown to the user: its (possibly truncated) text and, for a data store
 * entry, the message headers found in it.
 */
@Data
@NoArgsConstructor
public class AlertAttachment implements Serializable {

    private String payloadId;

    private boolean dataStoreEntry;

    private boolean truncated;

    private String stringifiedPayload;

    private List<RunStepProperty> messageHeaders;
}
