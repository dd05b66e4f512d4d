package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Transport configuration of a PI/PO integrated configuration (ICO), with the receivers and
 * receiver interfaces that are left out in the target system (its projection).
 */
@Data
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ProIcoTransportConfigurationData extends ProAbstractTransportConfigurationData {

    private List<ReceiverProjectionConfig> receiverProjectionConfigs = new ArrayList<>();

    @Override
    public TransportConfigurationDataType getType() {
        return TransportConfigurationDataType.PRO_ICO_TRANSPORT_CONFIGURATION_DATA;
    }
}
