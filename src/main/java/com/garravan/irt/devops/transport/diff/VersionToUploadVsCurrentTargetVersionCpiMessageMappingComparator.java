/*
 * Builds a message mapping comparison report between the version to upload and the object
 * currently on the target, for either an iflow with its mappings or a single standalone mapping.
 * It derives the target technical name and looks up the target object under it. Then it renames
 * the context's previous tracked object, the version to upload, to the target name and target
 * package name. Depending on that object's type it prepares the request through the superclass and
 * sends it to the report facade.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.common.facade.MessageMappingReportBuilderServiceFacade;
import com.garravan.irt.common.facade.dto.BuildComparisonReportOfOldAndNewMessageMappingsRequest;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;

import java.io.ByteArrayOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class VersionToUploadVsCurrentTargetVersionCpiMessageMappingComparator extends AbstractCpiMessageMappingComparator {

    /**
     * Used only for standalone mappings, to load both payloads before the request reads them.
     */
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;

    public VersionToUploadVsCurrentTargetVersionCpiMessageMappingComparator(
        MessageMappingReportBuilderServiceFacade messageMappingReportBuilderServiceFacade,
        TrackedObjectSearchService trackedObjectSearchService,
        TrackedObjectModelInitializationService trackedObjectModelInitializationService
    ) {
        super(messageMappingReportBuilderServiceFacade, trackedObjectSearchService);
        this.trackedObjectModelInitializationService = trackedObjectModelInitializationService;
    }

    @Override
    public MutablePair<String, ByteArrayOutputStream> compare(CompareObjectsRequest compareObjectsRequest,
                                                              TransportEntitiesContext transportEntitiesContext,
                                                              boolean batchMode) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);

        TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
        Landscape landscape = transportEntitiesContext.getLandscape();
        // The target technical name of the source object. It is used for the target lookup and as
        // the new name of the version to upload.
        String newObjectId = CpiTransportConfigurationUtils.createNewTechnicalName(
                sourceTrackedObject.getName(),
                transportEntitiesContext.getTargetLandscapeItem(),
                sourceTrackedObject.getObjectType(),
                sourceTrackedObject.isConfigureOnlyContent(),
                landscape
        );

        TrackedObject currentTargetObject = transportEntitiesContext.findTargetTrackedObject(newObjectId, false, batchMode);

        // The upload side is the context's previous tracked object, not the source object. It is
        // renamed in place, so anything reading it from the context later sees the target names.
        TrackedObject versionToUpload = transportEntitiesContext.getPrevTrackedObject();
        versionToUpload.setName(newObjectId);
        // The swc name is converted as a PACKAGE, whatever the source object's own type is.
        versionToUpload.setSwcName(CpiTransportConfigurationUtils.createNewTechnicalName(
                sourceTrackedObject.getSwcName(),
                transportEntitiesContext.getTargetLandscapeItem(),
                TrackedObjectType.PACKAGE,
                sourceTrackedObject.isConfigureOnlyContent(),
                landscape
        ));

        BuildComparisonReportOfOldAndNewMessageMappingsRequest request;
        switch (versionToUpload.getObjectType()) {
            case CPI_IFLOW:
                // The current target object is the old side. Name mapping is switched on, so the
                // uploaded iflow's mappings carry target names that can match the target's
                // mappings.
                request = prepareRequestForBuildingMessageMappingsReportForIFlows(
                        currentTargetObject,
                        versionToUpload,
                        transportEntitiesContext.getLandscape(),
                        transportEntitiesContext.getTargetLandscapeItem(),
                        true,
                        batchMode
                );
                break;
            case CPI_MESSAGE_MAPPING:
                // Both payloads must be initialised first, because the superclass reads each
                // object's payload entry to get the bytes.
                trackedObjectModelInitializationService.initPayload(currentTargetObject, batchMode);
                trackedObjectModelInitializationService.initPayload(versionToUpload, batchMode);
                request = prepareRequestForBuildingMessageMappingsReportForCpiMessageMappings(currentTargetObject, versionToUpload);
                break;
            // Any object type other than iflow or message mapping is rejected before a report is
            // built.
            default:
                throw new IllegalArgumentException("Unexpected object type: " + versionToUpload.getObjectType());
        }

        // The report is built for the source object's organization.
        return messageMappingReportBuilderServiceFacade.buildMessageMappingsReportForCpiObject(
                request,
                sourceTrackedObject.getOrganizationId()
        );
    }
}
