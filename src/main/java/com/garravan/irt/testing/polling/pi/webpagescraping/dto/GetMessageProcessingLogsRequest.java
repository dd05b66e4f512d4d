package com.garravan.irt.testing.polling.pi.webpagescraping.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One page of the messages of a message monitor filter: the filter and the page (top, skip).
 */
@Getter
@Setter
@ToString
public class GetMessageProcessingLogsRequest {

    private String messageMonitorFilterId;
    private int top = 50;
    private int skip;
}
