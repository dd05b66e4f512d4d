package com.garravan.irt.common.model.release;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An integration scenario (integration object) that is part of a release.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReleaseIntegrationScenario implements Serializable {

    private String integrationObjectId;

    private String title;
}
