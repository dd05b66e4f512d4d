package com.garravan.irt.devops.transport.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The object a transport configuration applies to in one landscape item: its name there, its
 * tracked object group and whether it exists there yet.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TransportConfigurationObjectMetadata implements Serializable {

    private String objectName;
    private String trackedObjectGroupId;
    private boolean exists;
}
