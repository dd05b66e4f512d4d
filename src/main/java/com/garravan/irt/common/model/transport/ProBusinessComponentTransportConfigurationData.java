package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Transport configuration of a PI/PO business component.
 */
@Data
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ProBusinessComponentTransportConfigurationData extends ProAbstractTransportConfigurationData {

    /**
     * Properties of the directory object itself, with a value per landscape item.
     */
    private List<TransportConfigurationParameterData> objectParameters = new ArrayList<>();

    @Override
    public TransportConfigurationDataType getType() {
        return TransportConfigurationDataType.PRO_BUSINESS_COMPONENT_TRANSPORT_CONFIGURATION_DATA;
    }
}
