package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;

/**
 * Sends a test message to a CPI iFlow through one kind of sender adapter.
 */
public interface CpiMessageAdapter {

    MessageSendingResult sendMessage(MessageSendingContext messageSendingContext);
}
