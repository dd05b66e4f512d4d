package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How the party or the component of a receiver is given in a receiver rule: a constant value, or a value
 * extracted from the message (typeID tells which).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CommunicationPartnerExtractorValue implements Serializable {

    private String typeID;
    private String value;
    private String datatype;
}
