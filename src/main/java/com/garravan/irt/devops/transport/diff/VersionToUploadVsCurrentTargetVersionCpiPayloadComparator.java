/*
 * Compares the payload that a CPI transport would upload with what the target system holds now,
 * and returns a DiffReport. It first checks that the target agent is on CPI. It then works out the
 * target-side technical and displayed names, and a package technical name where one applies, and
 * builds the new model XML under those names through CpiObjectModelFactory. Next it loads the
 * target's current model for the same id. Finally it picks a FileType and passes both byte arrays
 * to the comparison facade.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.ctt.TechnicalNameAndDisplayedName;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.FileTypeExtensionUtils;
import com.garravan.irt.devops.transport.cpi.CpiObjectModelFactory;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.BINARY_PARAMETER;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.PACKAGE;
import static com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils.createNewTechnicalName;
import static com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils.getNewTechnicalNameAndNewDisplayedName;

@RequiredArgsConstructor
@Slf4j
@Component
public class VersionToUploadVsCurrentTargetVersionCpiPayloadComparator implements TransportItemComparator<DiffReport> {

    private final TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade;
    private final CpiObjectModelFactory cpiObjectModelFactory;

    @Override
    public DiffReport compare(
        CompareObjectsRequest compareObjectsRequest,
        TransportEntitiesContext transportEntitiesContext,
        boolean batchMode
    ) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);

        // This guard runs before any name is derived, so a non-CPI target fails at once with an
        // ApplicationException that names the platform received.
        if (!Platform.CPI.equals(transportEntitiesContext.getTargetAgent().getPlatform())) {
            throw new ApplicationException(String.format("CPI platform was expected but %s was received", transportEntitiesContext.getTargetAgent().getPlatform()));
        }
        TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
        Landscape landscape = transportEntitiesContext.getLandscape();
        // The technical name from this pair becomes newObjectId. It is the id written into the
        // built payload and also the key for finding the target's existing object, so both sides
        // of the diff refer to the same object.
        TechnicalNameAndDisplayedName newTechnicalNameAndNewDisplayedName = getNewTechnicalNameAndNewDisplayedName(
            sourceTrackedObject.getName(),
            sourceTrackedObject.getDisplayedName(),
            transportEntitiesContext.getTargetLandscapeItem(),
            sourceTrackedObject.getObjectType(),
            sourceTrackedObject.isConfigureOnlyContent(),
            landscape
        );

        // Stays empty for partner directory and security content objects. For every other type it
        // is derived from the source's SWC name with the PACKAGE object type, under the same
        // landscape item and configure-only flag.
        String newPackageTechnicalName = "";
        if (!TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(sourceTrackedObject.getObjectType())) {
            newPackageTechnicalName = createNewTechnicalName(
                sourceTrackedObject.getSwcName(),
                transportEntitiesContext.getTargetLandscapeItem(),
                PACKAGE,
                sourceTrackedObject.isConfigureOnlyContent(),
                landscape
            );
        }

        String newObjectId = newTechnicalNameAndNewDisplayedName.getTechnicalName();
        // Only the right element of the model XML pair is used as the new payload bytes.
        byte[] newPayload = cpiObjectModelFactory.create(
            transportEntitiesContext,
            newObjectId,
            newTechnicalNameAndNewDisplayedName.getDisplayedName(),
            batchMode
        ).getModelXml().getRight();

        TrackedObject existingTargetTrackedObject = transportEntitiesContext.findTargetTrackedObject(newObjectId, false, batchMode);

        Optional<CpiObjectModel> cpiObjectModelFromTargetSystem = cpiObjectModelFactory.loadFromTargetSystem(transportEntitiesContext, existingTargetTrackedObject, newObjectId);
        // Both stay null when the target system returns no model for the id. The facade then gets
        // a null existing model, and the file-type choice gets a null target content type.
        byte[] existingBpmnModel = null;
        String targetContentType = null;
        if (cpiObjectModelFromTargetSystem.isPresent()) {
            existingBpmnModel = cpiObjectModelFromTargetSystem.get().getModelXml().getRight();
            targetContentType = cpiObjectModelFromTargetSystem.get().getContentType();
        }

        FileType fileType = createFileTypeFromTrackedObject(sourceTrackedObject, targetContentType);
        // The simplified flag is true only when the request's mode is SIMPLIFIED_PAYLOAD_DIFF; any
        // other mode, including null, gives false.
        return trackedObjectsComparisonServiceFacade.compareAndBuildReport(
            existingTargetTrackedObject,
            transportEntitiesContext.getPrevTrackedObject(),
            existingBpmnModel,
            newPayload,
            newObjectId,
            newPackageTechnicalName,
            fileType, null, null, null,
            ComparisonMode.SIMPLIFIED_PAYLOAD_DIFF.equals(compareObjectsRequest.getComparisonMode())
        );
    }

    /**
     * Security content objects always diff as JSON. Binary parameters diff as TEXT unless the
     * source and target content types match, and in that case the type comes from the target
     * content type. String parameters diff as TEXT and all other types as XML.
     */
    private FileType createFileTypeFromTrackedObject(TrackedObject trackedObject, String targetContentType) {
        if (TrackedObjectType.isSecurityContentObject(trackedObject.getObjectType())) {
            return FileType.JSON;
        } else {
            FileType fileType;
            // binary parameters can be of different content-types
            if (trackedObject.getObjectType().equals(BINARY_PARAMETER)) {
                // The types are compared as strings. For example, a source of "application/json"
                // against a target of "text/xml" gives TEXT, and so does a missing target model,
                // which leaves targetContentType null.
                if (!trackedObject.getDeserializedAdditionalData().getContentType().equals(targetContentType)) {
                    return FileType.TEXT;
                }
                fileType = FileTypeExtensionUtils.getFileType(targetContentType);
            } else if (trackedObject.getObjectType().equals(TrackedObjectType.STRING_PARAMETER)) {
                fileType = FileType.TEXT;
            } else {
                fileType = FileType.XML;
            }
            return fileType;
        }
    }
}
