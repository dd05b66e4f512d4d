package com.garravan.irt.common.model.enumeration;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * How a transport moves objects between the systems of a landscape.
 */
public enum TransportType {

    WEB_SERVICE,
    FILE,
    CTS,
    CTS_CHILD;

    /**
     * Case-insensitive substring match on the constant name. A null argument throws
     * NullPointerException.
     */
    public static List<TransportType> filterTransportTypesByPartialName(String partOfTransportType) {
        return Arrays.stream(TransportType.values())
                .filter(transportType -> transportType.name().toLowerCase().contains(partOfTransportType.toLowerCase()))
                .collect(Collectors.toList());
    }

    public boolean isFileTransport() {
        return this == FILE;
    }

    public boolean isCtsTransport() {
        return this == CTS || this == CTS_CHILD;
    }
}
