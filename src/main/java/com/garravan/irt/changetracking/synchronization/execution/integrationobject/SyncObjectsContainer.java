package com.garravan.irt.changetracking.synchronization.execution.integrationobject;

import com.garravan.irt.common.model.CpiIntegrationObjectData;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * The integration object data a synchronization run found to insert, update or delete, grouped by
 * kind of object.
 */
@Getter
public class SyncObjectsContainer {

    private final SyncObjectsContainerEntry<CpiIntegrationObjectData> integrationFlows = new SyncObjectsContainerEntry<>();

    /**
     * Objects of one kind to insert, update and delete.
     */
    @Getter
    public static class SyncObjectsContainerEntry<T> {

        private final List<T> toInsert = new ArrayList<>();
        private final List<T> toUpdate = new ArrayList<>();
        private final List<T> toDelete = new ArrayList<>();
    }
}
