package com.garravan.irt.common.dto.request;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Deleted artifacts to upload again to a system, by the ids of their last tracked versions.
 */
@Getter
@Setter
@ToString
public class UploadDeletedArtifactsRequest {

    private String agentId;
    private List<String> trackedObjectIds = new ArrayList<>();
    private String packageTechnicalName;
}
