package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Checks of composite landscapes.
 */
@Slf4j
@DomainService
public class CompositeLandscapeValidator {

    /**
     * On each landscape of the chain, the objects the branches map to must have distinct technical
     * names per object type: two source objects mapped to the same target name would overwrite
     * each other there.
     */
    public void requireThatCompositeLandscapeDontHaveDuplicateTechnicalNames(
        List<ObjectAcrossTheBranchOfCompositeLandscape> objectsAcrossTheCompositeLandscape,
        List<Landscape> landscapes
    ) {
        List<String> errors = new ArrayList<>();
        // Index 0 holds the source objects, index i + 1 the objects on the target of landscape i.
        for (int index = 1; index <= landscapes.size(); index++) {
            Map<String, Integer> nameAndTypeToCount = new HashMap<>();
            for (ObjectAcrossTheBranchOfCompositeLandscape branch : objectsAcrossTheCompositeLandscape) {
                if (branch.getTrackedObjectInfos() == null || branch.getTrackedObjectInfos().size() <= index) {
                    continue;
                }
                TrackedObjectShortInfo info = branch.getTrackedObjectInfo(index);
                if (info == null || info.getName() == null) {
                    continue;
                }
                nameAndTypeToCount.merge(info.getTrackedObjectType() + ":" + info.getName(), 1, Integer::sum);
            }
            Landscape landscape = landscapes.get(index - 1);
            nameAndTypeToCount.forEach((nameAndType, count) -> {
                if (count > 1) {
                    errors.add(String.format("%d objects are mapped to %s in landscape %s", count, nameAndType, landscape.getName()));
                }
            });
        }
        if (!errors.isEmpty()) {
            throw new ApplicationException("Composite landscape has duplicate technical names: " + String.join("; ", errors));
        }
    }
}
