package com.garravan.irt.common.model;

import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A test suite (testing template): a named set of test cases that are run together, on demand or
 * on schedule.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class TestingTemplate extends AbstractEntity {

    private String organizationId;

    private String title;

    private Date creationDate;

    private String createdBy;

    private boolean scheduled;

    private boolean emailNotification;

    /**
     * Run every test case on the default test system of its agent instead of chosen ones.
     */
    private boolean useDefaultTestSystems;

    /**
     * Which test system each agent object is run on; built when the suite is run.
     */
    private MappingConfiguration testingTemplateMappingConfiguration;

    @Override
    public String getEntityTitle() {
        return title;
    }
}
