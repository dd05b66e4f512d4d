package com.garravan.irt.common.model.devops;

import com.garravan.irt.common.model.Landscape;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A chain of landscapes sharing one composite landscape id (e.g. DEV→QA, QA→PROD). It is not stored
 * on its own: it is assembled from its member landscapes, ordered by their order number.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CompositeLandscape implements Serializable {

    private String id;

    private String name;

    private TransportWorkflow transportWorkflow;

    private List<Landscape> landscapes = new ArrayList<>();

    /**
     * Builds the composite landscape from its member landscapes; id, name and workflow come from the
     * first landscape in order.
     */
    public static CompositeLandscape createFromLandscapes(List<Landscape> landscapes) {
        if (landscapes == null || landscapes.isEmpty()) {
            throw new IllegalArgumentException("A composite landscape needs at least one landscape");
        }
        List<Landscape> orderedLandscapes = new ArrayList<>(landscapes);
        orderedLandscapes.sort(Comparator.comparingInt(Landscape::getOrderNumber));
        Landscape firstLandscape = orderedLandscapes.get(0);

        CompositeLandscape compositeLandscape = new CompositeLandscape();
        compositeLandscape.setId(firstLandscape.getCompositeLandscapeId());
        compositeLandscape.setName(firstLandscape.getName());
        compositeLandscape.setTransportWorkflow(firstLandscape.getTransportWorkflow());
        compositeLandscape.setLandscapes(orderedLandscapes);
        return compositeLandscape;
    }

    public Landscape getFirstLandscape() {
        return landscapes.get(0);
    }

    /**
     * Archived when all member landscapes are archived.
     */
    public boolean isArchived() {
        return !landscapes.isEmpty() && landscapes.stream().allMatch(Landscape::isArchived);
    }

    /**
     * Number of systems along the chain: the first source plus the first target of each landscape.
     */
    public int getCountOfObjectsAcrossTheCompositeLandscape() {
        return landscapes.size() + 1;
    }

    public boolean doesContainLandscapeWithCurrentAgent(String agentId) {
        return landscapes.stream()
            .flatMap(landscape -> landscape.getLandscapeItems().stream())
            .anyMatch(landscapeItem -> Objects.equals(landscapeItem.getAgentId(), agentId));
    }

    public Set<String> getAllTagIds() {
        Set<String> tagIds = new HashSet<>();
        landscapes.forEach(landscape -> tagIds.addAll(landscape.getTagIds()));
        return tagIds;
    }
}
