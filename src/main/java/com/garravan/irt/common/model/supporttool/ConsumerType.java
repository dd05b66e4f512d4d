package com.garravan.irt.common.model.supporttool;

/**
 * Kind of alert consumer.
 */
public enum ConsumerType {

    POLLING_CONSUMER,
    METRIC_CONSUMER;
}
