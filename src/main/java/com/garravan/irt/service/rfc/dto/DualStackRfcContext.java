package com.garravan.irt.service.rfc.dto;

import com.garravan.irt.common.model.Agent;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What an RFC call on a dual-stack system needs: the JCo destination name, the PI agent it belongs
 * to and the CPI agent whose RFC proxy iFlow may run the call.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DualStackRfcContext {

    private String destinationName;
    private Agent piAgent;
    private Agent cpiAgent;
}
