package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.supporttool.Alert;

import java.util.List;

/**
 * Creates regression test cases from the message of an alert.
 */
public interface AlertTestCaseCreationServiceFacade {

    List<TestCase> createFromAlert(Alert alert, Ticket ticket, String organizationId);
}
