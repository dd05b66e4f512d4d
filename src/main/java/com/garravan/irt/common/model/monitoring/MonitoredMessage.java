package com.garravan.irt.common.model.monitoring;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A message registered by an integration object monitor, waiting for or done with its
 * post-processing (payload download ...).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class MonitoredMessage extends AbstractEntity {

    private String organizationId;

    private String integrationObjectMonitorId;

    private String externalMessageId;

    private PostProcessingStatus postProcessingStatus;

    private Date registrationDate;

    private String payloadId;

    private String errorMessage;
}
