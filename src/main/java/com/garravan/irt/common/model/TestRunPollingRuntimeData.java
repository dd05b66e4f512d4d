package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What one poll of a test run's results ran against: the iFlow and runtime location polled.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestRunPollingRuntimeData implements Serializable {

    private String iflowName;

    private String runtimeLocationId;
}
