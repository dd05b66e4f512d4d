package com.garravan.irt.testing.integrationobject.dto;

import com.garravan.irt.common.model.IntegrationObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Body of a test configuration update of an integration object: the new test configuration.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class UpdateTestConfigurationRequest {

    private IntegrationObject.TestConfiguration testConfiguration;
}
