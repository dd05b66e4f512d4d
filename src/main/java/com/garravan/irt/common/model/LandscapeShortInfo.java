package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Id and name of a landscape an object or a test case is linked to.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class LandscapeShortInfo extends GeneralShortInfo implements Serializable {

    private String landscapeItemId;

    public LandscapeShortInfo(String id, String name) {
        super(id, name);
    }
}
