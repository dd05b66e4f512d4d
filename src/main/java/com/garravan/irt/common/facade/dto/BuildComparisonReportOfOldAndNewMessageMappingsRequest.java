package com.garravan.irt.common.facade.dto;

import com.garravan.irt.common.model.TrackedObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Input of the message mapping comparison report: the pairs to compare, the report file name and
 * whether the iFlow part of the mapping names ("iflow|mapping") is left out of the report.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BuildComparisonReportOfOldAndNewMessageMappingsRequest {

    @Builder.Default
    private List<PairOfMessageMappings> pairsOfMessageMappings = new ArrayList<>();
    private String fileName;
    private boolean doRemoveIFlowNameFromReport;

    /**
     * Pairs the old and new mappings by name; a name found on one side only gives a pair with the
     * other side empty. New mappings keep their order, removed ones follow.
     */
    public static BuildComparisonReportOfOldAndNewMessageMappingsRequest create(
        Map<TrackedObject, byte[]> oldMessageMappingToPayloadMap,
        Map<TrackedObject, byte[]> newMessageMappingToPayloadMap,
        String fileName,
        boolean doRemoveIFlowNameFromReport
    ) {
        Map<String, Map.Entry<TrackedObject, byte[]>> oldByName = new LinkedHashMap<>();
        if (oldMessageMappingToPayloadMap != null) {
            oldMessageMappingToPayloadMap.entrySet().forEach(entry -> oldByName.put(entry.getKey().getName(), entry));
        }
        List<PairOfMessageMappings> pairs = new ArrayList<>();
        if (newMessageMappingToPayloadMap != null) {
            for (Map.Entry<TrackedObject, byte[]> newEntry : newMessageMappingToPayloadMap.entrySet()) {
                Map.Entry<TrackedObject, byte[]> oldEntry = oldByName.remove(newEntry.getKey().getName());
                pairs.add(PairOfMessageMappings.builder()
                    .oldMessageMapping(oldEntry == null ? null : oldEntry.getKey())
                    .oldMessageMappingPayload(oldEntry == null ? null : oldEntry.getValue())
                    .newMessageMapping(newEntry.getKey())
                    .newMessageMappingPayload(newEntry.getValue())
                    .build());
            }
        }
        for (Map.Entry<TrackedObject, byte[]> oldEntry : oldByName.values()) {
            pairs.add(PairOfMessageMappings.builder()
                .oldMessageMapping(oldEntry.getKey())
                .oldMessageMappingPayload(oldEntry.getValue())
                .build());
        }
        return new BuildComparisonReportOfOldAndNewMessageMappingsRequest(pairs, fileName, doRemoveIFlowNameFromReport);
    }
}
