package com.garravan.irt.dao.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Which related data a tracked object search fills in besides the objects themselves: only the
 * first level of child objects, the count of tickets, the tags, the information the UI shows and
 * the software component used in a link. Everything is off unless switched on.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TrackedObjectInitializationParameters {

    private boolean initOnlyFirstLevelOfChilds;
    private boolean initCountOfTickets;
    private boolean initTags;
    private boolean initUIInformation;
    private boolean initSwcUsedInTheLink;
}
