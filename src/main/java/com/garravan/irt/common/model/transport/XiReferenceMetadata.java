package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Identity of a PI/PO repository or directory object referenced by another one: type, name,
 * namespace, object id and software component version.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class XiReferenceMetadata implements Serializable {

    private TrackedObjectType trackedObjectType;

    private String name;

    private String namespace;

    private String objectId;

    private String swcId;
}
