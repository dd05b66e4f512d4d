package com.garravan.irt.ai.domain.iflow;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One changed part of an iFlow between two versions: ADDED, REMOVED, MODIFIED or NONE, with the
 * changed lines as details.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DiffPart {

    private String partName;
    private String changeType;
    private String details;
}
