package com.garravan.irt.email.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Mail endpoint resolved from a BTP destination with OAuth: host, port, sender and the access
 * token used as the XOAUTH2 password.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "token")
public class DestinationServiceEndpointDetails {

    private String destinationHost;
    private int destinationPort;
    private String mailFrom;
    private String token;
}
