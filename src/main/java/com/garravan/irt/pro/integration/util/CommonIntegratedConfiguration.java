package com.garravan.irt.pro.integration.util;

import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An integrated configuration in either Integration Directory format: the plain one (7.31 API) or
 * the 7.50 one; exactly one of the two is set.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CommonIntegratedConfiguration {

    private IntegratedConfiguration integratedConfiguration;
    private IntegratedConfiguration750 integratedConfiguration750;

    public CommonIntegratedConfiguration(IntegratedConfiguration integratedConfiguration) {
        this.integratedConfiguration = integratedConfiguration;
    }

    public CommonIntegratedConfiguration(IntegratedConfiguration750 integratedConfiguration750) {
        this.integratedConfiguration750 = integratedConfiguration750;
    }
}
