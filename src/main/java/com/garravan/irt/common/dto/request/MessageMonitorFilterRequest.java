package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.dto.messagemonitorfilter.MessageMonitorFilterData;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Message monitor filter settings sent to create, update or preview a filter.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MessageMonitorFilterRequest extends MessageMonitorFilterData {

    private boolean restrictAccessByUserRole;
    private String fullAccessRole;
}
