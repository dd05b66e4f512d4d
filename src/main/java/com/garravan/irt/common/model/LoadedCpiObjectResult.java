package com.garravan.irt.common.model;

import com.garravan.integration.cpi.entity.designtime_artifacts.AdditionalAttributes;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A CPI object downloaded (or read from the stored archive) during synchronization, with the
 * download time in nanoseconds and, for iFlows and value mappings, its additional attributes.
 */
@Data
@NoArgsConstructor
public class LoadedCpiObjectResult {

    private CpiObjectModel cpiObjectModel;

    private long downloadTime;

    private AdditionalAttributes additionalAttributes;

    public LoadedCpiObjectResult(CpiObjectModel cpiObjectModel, long downloadTime) {
        this.cpiObjectModel = cpiObjectModel;
        this.downloadTime = downloadTime;
    }
}
