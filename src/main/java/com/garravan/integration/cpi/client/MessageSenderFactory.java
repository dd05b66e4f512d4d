package com.garravan.integration.cpi.client;

import com.garravan.integration.common.client.HttpMessageSender;
import com.garravan.integration.common.factory.HttpClientsFactory;

/**
 * Hands out the sender test messages go through.
 */
public class MessageSenderFactory {

    private final HttpClientsFactory httpClientsFactory;

    public MessageSenderFactory(HttpClientsFactory httpClientsFactory) {
        this.httpClientsFactory = httpClientsFactory;
    }

    public HttpMessageSender createMessageSender() {
        return new HttpMessageSender(httpClientsFactory);
    }
}
