package com.garravan.integration.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Host, port and credentials of an on-premise SAP PI/PO system.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConnectionProperties {

    private String protocol;
    private String host;
    private String port;
    private String username;
    @ToString.Exclude
    private String password;

    /**
     * protocol://host:port, without a trailing slash.
     */
    public String getBaseUrl() {
        return String.format("%s://%s:%s", protocol.toLowerCase(), host, port);
    }
}
