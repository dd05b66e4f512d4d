package com.garravan.irt.devops.transport.dto.request;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Which object's current transport configuration in which landscape is asked for.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "landscape")
public class GetCurrentTransportConfigurationRequest {

    private String organizationId;
    private Landscape landscape;
    private String trackedObjectId;
    private TrackedObjectType trackedObjectType;
    /**
     * Landscape items to build the configuration for; all when empty.
     */
    private List<String> landscapeItemIdsProjection;
    private boolean initRelatedObjectInfo;
    private boolean batchMode;
}
