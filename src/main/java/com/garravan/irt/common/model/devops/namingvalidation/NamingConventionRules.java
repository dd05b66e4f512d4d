package com.garravan.irt.common.model.devops.namingvalidation;

import com.garravan.irt.common.model.AbstractEntity;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Naming convention rules of an agent, kept as the CSV text they were uploaded in.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class NamingConventionRules extends AbstractEntity {

    private String agentId;

    private String organizationId;

    private String rulesCsv;
}
