package com.garravan.irt.common.model.devops;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One side of an object name mapping on a landscape item: the name an object has there. A source
 * and a target entry of one landscape share the correlation id; all entries of one row across a
 * composite landscape share the global correlation id.
 */
@Getter
@Setter
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@ToString(callSuper = true)
public class TrackedObjectNameMapping extends AbstractEntity {

    private String organizationId;

    private String trackedObjectGroupId;

    private String objectName;

    private TrackedObjectType objectType;

    private String landscapeItemId;

    private boolean source;

    private String correlationId;

    private String globalCorrelationId;

    private boolean relatedObjectDeleted;
}
