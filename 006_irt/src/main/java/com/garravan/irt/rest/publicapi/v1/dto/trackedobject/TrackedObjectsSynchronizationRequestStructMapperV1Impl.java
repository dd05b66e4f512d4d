package com.garravan.irt.rest.publicapi.v1.dto.trackedobject;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Written-out implementation of {@link TrackedObjectsSynchronizationRequestStructMapperV1}. The
 * sets are copied; the synchronization id is the one a new request generates.
 */
public class TrackedObjectsSynchronizationRequestStructMapperV1Impl implements TrackedObjectsSynchronizationRequestStructMapperV1 {

    @Override
    public CttSynchronizationRequest trackedObjectsSynchronizationRequestV1ToCttSynchronizationRequest(TrackedObjectsSynchronizationRequestV1 request) {
        if ( request == null ) {
            return null;
        }

        CttSynchronizationRequest cttSynchronizationRequest = new CttSynchronizationRequest();

        Set<RegistryType> registryTypes = request.getRegistryTypes();
        if ( registryTypes != null ) {
            cttSynchronizationRequest.setRegistryTypes( new LinkedHashSet<RegistryType>( registryTypes ) );
        }
        Set<TrackedObjectType> objectTypes = request.getObjectTypes();
        if ( objectTypes != null ) {
            cttSynchronizationRequest.setObjectTypes( new LinkedHashSet<TrackedObjectType>( objectTypes ) );
        }
        cttSynchronizationRequest.setSynchronizeTrackedObjectsForcibly( request.isSynchronizeTrackedObjectsForcibly() );
        cttSynchronizationRequest.setSynchronizeVersionedTpmObjectsForcibly( request.isSynchronizeVersionedTpmObjectsForcibly() );
        cttSynchronizationRequest.setSynchronizeIntegrationObjectsForcibly( request.isSynchronizeIntegrationObjectsForcibly() );
        cttSynchronizationRequest.setInitializeGitRepository( request.isInitializeGitRepository() );
        cttSynchronizationRequest.setRebuildLinksForcefully( request.isRebuildLinksForcefully() );
        cttSynchronizationRequest.setResetIflowDocumentationForcibly( request.isResetIflowDocumentationForcibly() );
        cttSynchronizationRequest.setInitializeExternalizedParametersOfDeployedIFlows( request.isInitializeExternalizedParametersOfDeployedIFlows() );
        cttSynchronizationRequest.setSkipSynchronizationOfProTransports( request.isSkipSynchronizationOfProTransports() );

        return cttSynchronizationRequest;
    }
}
