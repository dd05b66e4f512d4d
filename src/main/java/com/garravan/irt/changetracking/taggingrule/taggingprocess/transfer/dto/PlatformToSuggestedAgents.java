package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto;

import com.garravan.irt.common.model.enumeration.Platform;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The system ids of the organization's agents of one platform, offered for imported rules of that
 * platform.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class PlatformToSuggestedAgents {

    private Platform platform;
    private List<String> agentSystemIds;
}
