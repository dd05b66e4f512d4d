package com.garravan.irt.common.model.projection;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Short view of an iFlow offered as a search suggestion: id, name, package (swcName) and agent.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IflowSuggestionInfo implements Serializable {

    private String id;

    private String name;

    private String displayedName;

    private String swcName;

    private String agentId;
}
