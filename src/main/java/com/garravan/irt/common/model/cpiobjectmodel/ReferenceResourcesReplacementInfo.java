package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Old and new names of an external resource (and of its package) that a CPI artifact references,
 * used to point the references at the target system's objects.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReferenceResourcesReplacementInfo implements Serializable {

    private TrackedObjectType objectType;

    private String oldTechnicalName;

    private String newTechnicalName;

    private String oldPackageTechnicalName;

    private String newPackageTechnicalName;

    /**
     * Adds the replacement unless an equal one is in the list already.
     */
    public static void addReferenceResourcesReplacementInfo(
        List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList,
        TrackedObjectType objectType,
        String oldTechnicalName,
        String newTechnicalName,
        String oldPackageTechnicalName,
        String newPackageTechnicalName
    ) {
        ReferenceResourcesReplacementInfo replacementInfo = new ReferenceResourcesReplacementInfo(
            objectType, oldTechnicalName, newTechnicalName, oldPackageTechnicalName, newPackageTechnicalName
        );
        if (!referenceResourcesReplacementInfoList.contains(replacementInfo)) {
            referenceResourcesReplacementInfoList.add(replacementInfo);
        }
    }
}
