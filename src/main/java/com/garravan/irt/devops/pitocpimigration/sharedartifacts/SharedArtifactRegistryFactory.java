package com.garravan.irt.devops.pitocpimigration.sharedartifacts;

import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Creates the shared artifact registry of one migration.
 */
@Service
@RequiredArgsConstructor
public class SharedArtifactRegistryFactory {

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    public SharedArtifactRegistry createSharedArtifactRegistry(List<CpiResource> cpiResources, String sourceAgentId, String targetAgentId,
                                                               MigrationLogData migrationLogData, String organizationId, boolean batchMode) {
        return new SharedArtifactRegistry(cpiResources, sourceAgentId, targetAgentId, migrationLogData, organizationId, batchMode,
            trackedObjectSearchService, trackedObjectDao, blobStoreEntryDao);
    }
}
