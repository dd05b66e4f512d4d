package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A pairing of the recorded (agent) scenario with a test scenario that a test run could use.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PossibleScenarioMapping implements Serializable {

    private String agentObjectId;

    private String testObjectId;

    private String testObjectTitle;
}
