package com.garravan.irt.ai.domain.iflow;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An iFlow offered as an alternative when a requested name matched nothing (or more than one).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NameSuggestion {

    private String id;
    private String name;
    private String packageName;
    private String agentId;
    private String agentSystemName;
    private String url;
}
