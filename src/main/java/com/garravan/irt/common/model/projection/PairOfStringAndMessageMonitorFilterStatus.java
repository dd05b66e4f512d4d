package com.garravan.irt.common.model.projection;

import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStatus;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * A message monitor filter id with its status, as read by a data migration.
 */
public class PairOfStringAndMessageMonitorFilterStatus extends MutablePair<String, MessageMonitorFilterStatus> {

    public PairOfStringAndMessageMonitorFilterStatus() {
    }

    public PairOfStringAndMessageMonitorFilterStatus(String left, MessageMonitorFilterStatus right) {
        super(left, right);
    }
}
