package com.garravan.integration.cpi.entity.message_processing;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One run of a message processing log (MessageProcessingLogRuns).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageProcessingLogRun {

    private String id;
    private String overallState;
    private Date runStart;
    private Date runStop;
}
