package com.garravan.irt.devops.transport.transportconfiguration.pi.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One changed property of a transported PI/PO object: its path in the object, its value on the
 * target before and after the transport, and a readable text of the change.
 */
@Getter
@Setter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TransportChangeLogEntry implements Serializable {

    private String propertyPath;
    private String oldValue;
    private String newValue;
    private String changesText;
}
