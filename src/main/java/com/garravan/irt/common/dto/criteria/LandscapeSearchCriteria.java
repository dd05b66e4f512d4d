/*
 * Carries filter values for searching landscapes within one organization, whose id the superclass
 * holds. Instances come either from the one-argument constructor plus setters, or from
 * builder(organizationId), which seeds the Lombok builder reached through hiddenBuilder. toBuilder
 * loads every current value into a new builder so a caller can derive a changed copy. Equality
 * includes the superclass state, while toString prints only this class's fields.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.Platform;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class LandscapeSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> landscapeIds;
    private List<String> compositeLandscapeIds;
    private List<Platform> platforms;
    private String name;
    private String agentId;
    private String sourceAgentId;
    private String targetAgentId;
    /**
     * Boxed flags can be null, a third state apart from true and false, whereas the primitive
     * flags below default to false when left unset.
     */
    private Boolean binaryLandscape;
    private Boolean enableReplication;
    private Boolean archived;
    private boolean excludeLandscapesWithIntegratedTransportManagement;
    private boolean compositeLandscapeIdIsNotEmpty;
    private boolean initAgentProperties;

    /**
     * Leaves every filter null or false; callers fill them in through the generated setters.
     */
    public LandscapeSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * The builder factory is renamed hiddenBuilder so callers go through builder(String); the
     * builder still gets an organizationId setter, and this constructor passes that value to the
     * superclass.
     */
    @Builder(builderMethodName = "hiddenBuilder")
    public LandscapeSearchCriteria(String organizationId, List<String> landscapeIds, List<String> compositeLandscapeIds,
            String name, String agentId, String sourceAgentId, String targetAgentId, List<Platform> platforms,
            Boolean binaryLandscape, Boolean enableReplication, Boolean archived,
            boolean excludeLandscapesWithIntegratedTransportManagement, boolean compositeLandscapeIdIsNotEmpty,
            boolean initAgentProperties) {
        super(organizationId);
        this.landscapeIds = landscapeIds;
        this.compositeLandscapeIds = compositeLandscapeIds;
        this.name = name;
        this.agentId = agentId;
        this.sourceAgentId = sourceAgentId;
        this.targetAgentId = targetAgentId;
        this.platforms = platforms;
        this.binaryLandscape = binaryLandscape;
        this.enableReplication = enableReplication;
        this.archived = archived;
        this.excludeLandscapesWithIntegratedTransportManagement = excludeLandscapesWithIntegratedTransportManagement;
        this.compositeLandscapeIdIsNotEmpty = compositeLandscapeIdIsNotEmpty;
        this.initAgentProperties = initAgentProperties;
    }

    // The organization id is mandatory, so the public builder entry point requires it up front
    public static LandscapeSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }

    /**
     * Copies the inherited organizationId along with every filter; the lists are passed on by
     * reference, so mutating one after building affects both criteria objects.
     */
    public LandscapeSearchCriteriaBuilder toBuilder() {
        return new LandscapeSearchCriteriaBuilder().organizationId(organizationId).landscapeIds(landscapeIds)
                .compositeLandscapeIds(compositeLandscapeIds).name(name).agentId(agentId).sourceAgentId(sourceAgentId)
                .targetAgentId(targetAgentId).platforms(platforms).binaryLandscape(binaryLandscape)
                .enableReplication(enableReplication).archived(archived)
                .excludeLandscapesWithIntegratedTransportManagement(excludeLandscapesWithIntegratedTransportManagement)
                .compositeLandscapeIdIsNotEmpty(compositeLandscapeIdIsNotEmpty).initAgentProperties(initAgentProperties);
    }
}
