/*
 * Holds an organization-scoped set of optional filters for looking up transports, filled either
 * through setters or through a builder. Every instance gets its organization ID through the
 * superclass constructor. The static copy method creates a second criteria object with the same
 * values, so one filter set can be adjusted without changing the other.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.TransportStatus;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TransportSearchCriteria extends AbstractEntitySearchCriteria {

    private String name;
    private String groupId;
    private List<String> batchIds;
    private String externalId;
    private String landscapeId;
    private List<String> transportIds;
    private List<String> technicalTransportIds;
    private Set<TransportStatus> transportStatuses;
    /**
     * The three flags are boxed Booleans, so each can stay null as a third state apart from true
     * and false.
     */
    private Boolean active;
    private Boolean useIntegratedTransportManagement;
    private Boolean lookupTransportsAutomatically;

    public TransportSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * The Lombok builder entry point is renamed to hiddenBuilder so that callers normally start
     * from builder(organizationId). toBuilder = true also lets an existing instance be turned back
     * into a builder carrying its values.
     */
    @Builder(builderMethodName = "hiddenBuilder", builderClassName = "TransportSearchCriteriaBuilder", toBuilder = true)
    public TransportSearchCriteria(
        String organizationId,
        String name,
        String groupId,
        List<String> batchIds,
        String externalId,
        String landscapeId,
        List<String> transportIds,
        List<String> technicalTransportIds,
        Set<TransportStatus> transportStatuses,
        Boolean active,
        Boolean useIntegratedTransportManagement,
        Boolean lookupTransportsAutomatically
    ) {
        super(organizationId);
        this.name = name;
        this.groupId = groupId;
        this.batchIds = batchIds;
        this.externalId = externalId;
        this.landscapeId = landscapeId;
        this.transportIds = transportIds;
        this.technicalTransportIds = technicalTransportIds;
        this.transportStatuses = transportStatuses;
        this.active = active;
        this.useIntegratedTransportManagement = useIntegratedTransportManagement;
        this.lookupTransportsAutomatically = lookupTransportsAutomatically;
    }

    /**
     * Starts a builder with the organization ID already set. For example,
     * builder("org1").name("x").build() yields criteria for org1 named x, with every other filter
     * null.
     */
    public static TransportSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }

    /**
     * The copy is shallow. The lists and the status set are passed by reference, so changing their
     * contents through either object shows in both.
     */
    public static TransportSearchCriteria copyTransportSearchCriteria(TransportSearchCriteria oldTransportSearchCriteria) {
        // The organization ID lives in the superclass, so it can only be set here through the
        // constructor.
        TransportSearchCriteria newTransportSearchCriteria = new TransportSearchCriteria(oldTransportSearchCriteria.getOrganizationId());
        newTransportSearchCriteria.setName(oldTransportSearchCriteria.getName());
        newTransportSearchCriteria.setGroupId(oldTransportSearchCriteria.getGroupId());
        newTransportSearchCriteria.setBatchIds(oldTransportSearchCriteria.getBatchIds());
        newTransportSearchCriteria.setExternalId(oldTransportSearchCriteria.getExternalId());
        newTransportSearchCriteria.setLandscapeId(oldTransportSearchCriteria.getLandscapeId());
        newTransportSearchCriteria.setTransportIds(oldTransportSearchCriteria.getTransportIds());
        newTransportSearchCriteria.setTechnicalTransportIds(oldTransportSearchCriteria.getTechnicalTransportIds());
        newTransportSearchCriteria.setTransportStatuses(oldTransportSearchCriteria.getTransportStatuses());
        newTransportSearchCriteria.setActive(oldTransportSearchCriteria.getActive());
        newTransportSearchCriteria.setUseIntegratedTransportManagement(oldTransportSearchCriteria.getUseIntegratedTransportManagement());
        newTransportSearchCriteria.setLookupTransportsAutomatically(oldTransportSearchCriteria.getLookupTransportsAutomatically());
        return newTransportSearchCriteria;
    }

}
