package com.garravan.irt.common.model.enumeration;

/**
 * Landscape events that can be sent to webhooks.
 */
public enum WebhookEventType {

    TRANSPORT_CREATED,
    TRANSPORT_IMPORTED,
    TRANSPORT_FAILED;
}
