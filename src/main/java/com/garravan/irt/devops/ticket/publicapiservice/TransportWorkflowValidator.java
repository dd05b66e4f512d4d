/*
 * Guards transport operations by throwing IllegalArgumentException when the ticket's target
 * landscape is composite with a locked-version workflow; any other landscape returns normally.
 */
package com.garravan.irt.devops.ticket.publicapiservice;

import com.garravan.irt.common.model.Ticket;

final class TransportWorkflowValidator {

    private TransportWorkflowValidator() {
    }

    static void requireLatestVersionWorkflow(Ticket ticket) {
        if (ticket.getTargetLandscape().isCompositeWithLockedVersionWorkflow()) {
            throw new IllegalArgumentException(
                    "Only Latest Version workflow of landscape is supported, "
                            + "but current ticket has landscape with Locked Version workflow."
            );
        }
    }

}
