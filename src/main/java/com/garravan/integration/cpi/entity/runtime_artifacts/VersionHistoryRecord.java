package com.garravan.integration.cpi.entity.runtime_artifacts;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Version history record.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VersionHistoryRecord {

    private String comment;
    private String semanticVersion;
}
