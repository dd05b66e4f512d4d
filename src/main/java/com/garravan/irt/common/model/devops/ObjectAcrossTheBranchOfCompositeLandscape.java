package com.garravan.irt.common.model.devops;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One "row" of a composite landscape: the object in each system of the chain (slot 0 is the first
 * source, slot i + 1 the target of landscape i) with the name mapping groups linking them.
 */
@Getter
@Setter
@ToString
public class ObjectAcrossTheBranchOfCompositeLandscape implements Serializable {

    private List<TrackedObjectShortInfo> trackedObjectInfos;

    private List<TrackedObjectNameMappingGroup> objectNameMappingGroups = new ArrayList<>();

    /**
     * Creates a row with the given number of empty slots.
     */
    public static ObjectAcrossTheBranchOfCompositeLandscape init(int countOfObjects) {
        ObjectAcrossTheBranchOfCompositeLandscape objectAcrossTheBranch = new ObjectAcrossTheBranchOfCompositeLandscape();
        objectAcrossTheBranch.setTrackedObjectInfos(new ArrayList<>(Arrays.asList(new TrackedObjectShortInfo[countOfObjects])));
        return objectAcrossTheBranch;
    }

    public TrackedObjectShortInfo getTrackedObjectInfo(int index) {
        return trackedObjectInfos.get(index);
    }

    public void setTrackedObjectInfo(TrackedObjectShortInfo trackedObjectInfo, int index) {
        trackedObjectInfos.set(index, trackedObjectInfo);
    }
}
