/*
 * Builds the request for a comparison report of message mappings, either from every mapping found
 * under two versions of an iflow or from one pair of standalone mappings. Subclasses pick one of
 * the two prepare methods and hand the request to the report builder facade stored here. Both
 * methods change names on the tracked objects they are given, so callers see the renamed objects
 * afterwards.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.common.facade.MessageMappingReportBuilderServiceFacade;
import com.garravan.irt.common.facade.dto.BuildComparisonReportOfOldAndNewMessageMappingsRequest;
import com.garravan.irt.common.facade.dto.PairOfMessageMappings;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.MutablePair;

@Slf4j
@RequiredArgsConstructor
public abstract class AbstractCpiMessageMappingComparator implements TransportItemComparator<MutablePair<String, ByteArrayOutputStream>> {

    /**
     * Not used in this class; subclasses pass their prepared request to it to get the report.
     */
    protected final MessageMappingReportBuilderServiceFacade messageMappingReportBuilderServiceFacade;
    protected final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * Loads the mapping-to-payload maps for the old and the new iflow version, can rename the new
     * side to target names, and wraps both maps in one request named after the new iflow.
     */
    protected BuildComparisonReportOfOldAndNewMessageMappingsRequest prepareRequestForBuildingMessageMappingsReportForIFlows(
        TrackedObject oldVersionOfIFlow,
        TrackedObject newVersionOfIFlow,
        Landscape landscape,
        LandscapeItem targetLandscapeItem,
        boolean doApplyNameMapping,
        boolean batchMode
    ) {
        Map<TrackedObject, byte[]> oldMessageMappingToPayloadMap = trackedObjectSearchService.getMessageMappingsAndPayloads(oldVersionOfIFlow, true, batchMode);
        Map<TrackedObject, byte[]> newMessageMappingToPayloadMap = trackedObjectSearchService.getMessageMappingsAndPayloads(newVersionOfIFlow, true, batchMode);

        if(doApplyNameMapping) {
            // Renaming works on the map keys in place. Every key gets the new iflow's swc name,
            // but only keys of type CPI_MESSAGE_MAPPING also get a new name; keys of other types
            // keep their name.
            newMessageMappingToPayloadMap.keySet().forEach(
                    newMessageMapping -> {
                        if(TrackedObjectType.CPI_MESSAGE_MAPPING.equals(newMessageMapping.getObjectType())) {
                            // Example: with new iflow "Flow_T", a key named "Flow_S|MM_A" becomes
                            // "Flow_T|" followed by the target technical name made from "MM_A".
                            newMessageMapping.setName(getMappedMappingName(newMessageMapping, newVersionOfIFlow.getName(), landscape, targetLandscapeItem));
                            newMessageMapping.setSwcName(newVersionOfIFlow.getSwcName());
                        } else {
                            newMessageMapping.setSwcName(newVersionOfIFlow.getSwcName());
                        }
                    }
            );
        }

        // The report is named after the new iflow, so both maps are reported under that single
        // name.
        return BuildComparisonReportOfOldAndNewMessageMappingsRequest.create(
                oldMessageMappingToPayloadMap, newMessageMappingToPayloadMap,
                newVersionOfIFlow.getName(),
                false
        );
    }

    // Mapping names have the form "<iflow>|<mapping>"; the mapping part is renamed for the target and prefixed with the mapped iflow name
    private String getMappedMappingName(TrackedObject messageMapping, String mappedIFlowName, Landscape landscape, LandscapeItem targetLandscapeItem) {
        // Keeps the text after the first bar, e.g. "Flow_S|MM_A" gives "MM_A". If there is no bar,
        // indexOf returns -1, so the substring starts at 0 and the whole name is kept.
        String mappingName = messageMapping.getName().substring(messageMapping.getName().indexOf('|') + 1);
        return String.format("%s|%s", mappedIFlowName, CpiTransportConfigurationUtils.createNewTechnicalName(
                mappingName,
                targetLandscapeItem,
                messageMapping.getObjectType(),
                messageMapping.isConfigureOnlyContent(),
                landscape
        ));
    }

    /**
     * Builds a request with exactly one pair. The old mapping may be null, and then its payload is
     * null too; the new mapping is dereferenced, so it must not be null. Both objects need a
     * loaded payload entry before this call.
     */
    protected BuildComparisonReportOfOldAndNewMessageMappingsRequest prepareRequestForBuildingMessageMappingsReportForCpiMessageMappings(
            TrackedObject oldVersionOfMessageMapping,
            TrackedObject newVersionOfMessageMapping
    ) {
        // The payload is read before the name is changed below. The rename only touches the name
        // field.
        byte[] oldVersionOfMessageMappingPayload = oldVersionOfMessageMapping !=null ? oldVersionOfMessageMapping.getPayloadEntry().getDecompressedPayload() : null;

        // standalone mappings get an empty iflow part in their names
        if(oldVersionOfMessageMapping != null) {
            oldVersionOfMessageMapping.setName(String.format("|%s", oldVersionOfMessageMapping.getName()));
        }
        // The name is changed in place, so calling this twice on the same object adds a second bar
        // ("||MM_A").
        newVersionOfMessageMapping.setName(String.format("|%s", newVersionOfMessageMapping.getName()));

        // The file name is taken after the prefix was added, so it starts with a bar, e.g.
        // "|MM_A".
        return BuildComparisonReportOfOldAndNewMessageMappingsRequest.builder()
                .pairsOfMessageMappings(Collections.singletonList(
                        PairOfMessageMappings.builder()
                                .oldMessageMapping(oldVersionOfMessageMapping)
                                .oldMessageMappingPayload(oldVersionOfMessageMappingPayload)
                                .newMessageMapping(newVersionOfMessageMapping)
                                .newMessageMappingPayload(newVersionOfMessageMapping.getPayloadEntry().getDecompressedPayload())
                                .build()
                ))
                .doRemoveIFlowNameFromReport(true)
                .fileName(newVersionOfMessageMapping.getName())
                .build();

    }
}
