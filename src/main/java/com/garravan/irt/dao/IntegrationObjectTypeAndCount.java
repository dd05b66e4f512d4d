package com.garravan.irt.dao;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An integration object type with the count of objects of that type (a row of a grouped count).
 */
@Getter
@Setter
@NoArgsConstructor
public class IntegrationObjectTypeAndCount {

    private IntegrationObjectType objectType;
    private int count;
}
