package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An object a transported object depends on (or the transported object itself), by name, type and
 * group id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RelatedObjectInfo implements Serializable {

    private String objectName;

    private TrackedObjectType objectType;

    private String objectGroupId;
}
