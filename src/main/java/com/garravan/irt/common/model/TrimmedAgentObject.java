package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Id, title, type and agent of the agent object of a test case, sent instead of the whole object.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TrimmedAgentObject implements Serializable {

    private String id;

    private String title;

    private IntegrationObjectType objectType;

    private String agentId;
}
