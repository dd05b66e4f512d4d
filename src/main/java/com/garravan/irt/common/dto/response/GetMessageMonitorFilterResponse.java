package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.MessageMonitorFilter;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A message monitor filter and whether the current user may see message payloads through it.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GetMessageMonitorFilterResponse {

    private MessageMonitorFilter messageMonitorFilter;
    private boolean canSeePayloads;
}
