package com.garravan.irt.common.model;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Link between a ticket and a tracked object (version) attached to it.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class TicketToTrackedObjectLink extends AbstractEntity {

    private String ticketId;

    private String trackedObjectId;

    private String groupId;

    private boolean attached;

    private Date attachedAt;
}
