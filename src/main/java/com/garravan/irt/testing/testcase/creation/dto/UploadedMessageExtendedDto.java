package com.garravan.irt.testing.testcase.creation.dto;

import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One message of the create-by-messages upload: its group (test case message group), header and
 * the indexes of its payload and dynamic configuration among the uploaded file parts (-1: none).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class UploadedMessageExtendedDto {

    private String groupKey;
    private boolean testWithAggregator;
    private Direction direction;
    private String orderNumber;
    private ProcessingType processingType;
    private int stage;
    private String senderParty;
    private String senderService;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverService;
    private int payloadIndex = -1;
    private int dynamicConfigurationIndex = -1;
}
