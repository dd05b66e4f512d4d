package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.Property;

/**
 * Organization properties.
 */
public interface PropertyServiceFacade {

    /**
     * The property, or one holding the default value when none is stored.
     */
    Property getByOrganizationIdAndName(String organizationId, String name, String defaultValue);
}
