package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Tagging rules read from an uploaded file, with the agents suggested for each platform in it.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TaggingRuleDataExchangesWithSuggestedAgentsResponse {

    private List<TaggingRuleDataExchange> taggingRuleDataExchanges;
    private List<PlatformToSuggestedAgents> platformsToSuggestedAgents;
}
