/*
 * Produces a unified text diff between the zipped bundle of an iflow as it would be uploaded to
 * the target and the bundle currently on the target. The target technical and displayed names come
 * from the source object and the target landscape item. The new model is built under those names,
 * and the existing model is loaded under the same technical name. When no existing model loads,
 * the old archive is null.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.common.facade.DiffUtilsComparisonServiceFacade;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.ctt.TechnicalNameAndDisplayedName;
import com.garravan.irt.devops.transport.cpi.CpiObjectModelFactory;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class VersionToUploadVsCurrentTargetVersionCpiBundleComparator implements TransportItemComparator<String> {

    private final CpiObjectModelFactory cpiObjectModelFactory;
    private final DiffUtilsComparisonServiceFacade diffUtilsComparisonServiceFacade;

    @Override
    public String compare(CompareObjectsRequest compareObjectsRequest,
                          TransportEntitiesContext transportEntitiesContext,
                          boolean batchMode) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);
        TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
        Landscape landscape = transportEntitiesContext.getLandscape();

        TechnicalNameAndDisplayedName newTechnicalNameAndNewDisplayedName = CpiTransportConfigurationUtils.getNewTechnicalNameAndNewDisplayedName(
                sourceTrackedObject.getName(),
                sourceTrackedObject.getDisplayedName(),
                transportEntitiesContext.getTargetLandscapeItem(),
                sourceTrackedObject.getObjectType(),
                sourceTrackedObject.isConfigureOnlyContent(),
                landscape
        );

        // The same derived technical name is used to build the new model, look up the target
        // object and load the target model. This keeps the two bundles about one target iflow.
        String newIflowId = newTechnicalNameAndNewDisplayedName.getTechnicalName();
        CpiObjectModel newCpiObjectModel = cpiObjectModelFactory.create(transportEntitiesContext, newIflowId, newTechnicalNameAndNewDisplayedName.getDisplayedName(), batchMode);

        TrackedObject targetTrackedObject = transportEntitiesContext.findTargetTrackedObject(newIflowId, false, batchMode);
        // Loading is optional. An empty result becomes a null old archive in the diff call below.
        Optional<CpiObjectModel> existingCpiObjectModel = cpiObjectModelFactory.loadFromTargetSystem(
                transportEntitiesContext,
                targetTrackedObject,
                newIflowId
        );

        // The existing bundle comes first and the new bundle second, so additions in the diff are
        // what the upload would bring.
        return diffUtilsComparisonServiceFacade.buildUnifiedDiffBetweenTwoZipArchives(
                existingCpiObjectModel.map(CpiObjectModel::getBundledModel).orElse(null),
                newCpiObjectModel.getBundledModel()
        );
    }
}
