package com.garravan.irt.monitoring.alert.response;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Metadata of the PI message a PRO alert refers to, as read from the adapter message monitor.
 */
@Data
@NoArgsConstructor
public class PiMessageData implements Serializable {

    private String messageId;
    private String referenceId;
    private String parentId;
    private String messageKey;
    private String direction;
    private String qualityOfService;
    private Date startTime;
    private String status;
    private int timesFailed;
    private String senderParty;
    private String senderService;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverService;
    private String scenarioId;
    private boolean restartable;
    private boolean cancelable;
}
