/*
 * Compares the BPMN model XML of an iflow as it would be built for the target against the model
 * currently stored on the target, limited to the element names in the request. It first works out
 * the target technical and displayed name. It uses that one technical name both to build the new
 * model and to look up and load the existing one, so both sides refer to the same target id.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.common.dto.response.ComparisonResultIFlowsPartsResponse;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TechnicalNameAndDisplayedName;
import com.garravan.irt.devops.transport.cpi.CpiObjectModelFactory;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class VersionToUploadVsCurrentTargetVersionCpiBpmnViewerComparator implements TransportItemComparator<ComparisonResultIFlowsPartsResponse> {

    private final CpiObjectModelFactory cpiObjectModelFactory;
    private final TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade;

    @Override
    public ComparisonResultIFlowsPartsResponse compare(CompareObjectsRequest compareObjectsRequest,
                                                       TransportEntitiesContext transportEntitiesContext,
                                                       boolean batchMode) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);
        TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
        Landscape landscape = transportEntitiesContext.getLandscape();

        // Derives the names the source iflow will carry on the target landscape item. The source
        // object's own name is never compared directly.
        TechnicalNameAndDisplayedName newTechnicalNameAndNewDisplayedName = CpiTransportConfigurationUtils.getNewTechnicalNameAndNewDisplayedName(
                sourceTrackedObject.getName(),
                sourceTrackedObject.getDisplayedName(),
                transportEntitiesContext.getTargetLandscapeItem(),
                sourceTrackedObject.getObjectType(),
                sourceTrackedObject.isConfigureOnlyContent(),
                landscape
        );

        // Builds the model to upload under the new names and keeps only the byte content held on
        // the right of the model XML pair.
        byte[] newBpmnModel = cpiObjectModelFactory.create(
                transportEntitiesContext,
                newTechnicalNameAndNewDisplayedName.getTechnicalName(),
                newTechnicalNameAndNewDisplayedName.getDisplayedName(),
                batchMode
        ).getModelXml().getRight();
        // Looks the target object up by the derived technical name, so a target object stored
        // under the source name is not found here.
        TrackedObject targetTrackedObject = transportEntitiesContext.findTargetTrackedObject(
                newTechnicalNameAndNewDisplayedName.getTechnicalName(),
                false,
                batchMode
        );
        // If nothing can be loaded from the target, the old side becomes null, and the facade gets
        // null as the existing model.
        byte[] existingBpmnModel = cpiObjectModelFactory.loadFromTargetSystem(
                transportEntitiesContext,
                targetTrackedObject,
                newTechnicalNameAndNewDisplayedName.getTechnicalName()
        ).map(
                cpiObjectModel -> cpiObjectModel.getModelXml().getRight()
        ).orElse(null);

        // The existing model is passed first and the new model second. The request's element names
        // narrow what is compared.
        return trackedObjectsComparisonServiceFacade.compareSimplifiedIFlowPartsPayloadVersions(
                existingBpmnModel,
                newBpmnModel,
                compareObjectsRequest.getElementNames()
        );
    }
}
