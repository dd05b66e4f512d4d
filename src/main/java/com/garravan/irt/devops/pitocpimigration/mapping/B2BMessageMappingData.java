package com.garravan.irt.devops.pitocpimigration.mapping;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the B2B formatting around a converted message mapping needs: the target message element and whether the
 * formatting steps go before and/or after the mapping.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class B2BMessageMappingData implements Serializable {

    private String targetMessageElementName;
    private String targetMessageElementNamespace;
    private String indexedElementsWithFirstIndexDifference;
    private boolean addBeforeMessageMapping;
    private boolean addAfterMessageMapping;
}
