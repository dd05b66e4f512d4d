package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;

import java.util.Locale;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A parameter of a PI/PO communication channel (adapter attribute or module parameter) as a
 * transport configuration parameter.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ProChannelTransportConfigurationParameterMetadata extends AbstractTransportConfigurationParameterMetadata {

    /**
     * Module parameters whose name starts with this prefix hold passwords (PI masks them).
     */
    public static final String PASSWORD_MODULE_PARAMETER_PREFIX = "pwd";

    private AdapterType adapterType;

    private boolean password;

    public ProChannelTransportConfigurationParameterMetadata(String parameterName) {
        super(parameterName, true);
    }

    @Override
    public TransportConfigurationParameterMetadataType getType() {
        return TransportConfigurationParameterMetadataType.PRO_CHANNEL_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
    }

    @Override
    public String getParameterKey() {
        return String.format("%s|%s", getType().name(), parameterName);
    }

    /**
     * Whether a module parameter holds a password: PI treats parameters named "pwd..." as such,
     * and names containing "password" are taken as such too, whatever the adapter.
     */
    public static boolean isParameterPasswordForModuleProperty(AdapterType adapterType, String propertyName) {
        if (propertyName == null) {
            return false;
        }
        String lowerCaseName = propertyName.toLowerCase(Locale.ROOT);
        return lowerCaseName.startsWith(PASSWORD_MODULE_PARAMETER_PREFIX) || lowerCaseName.contains("password");
    }
}
