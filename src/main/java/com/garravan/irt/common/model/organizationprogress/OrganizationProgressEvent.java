package com.garravan.irt.common.model.organizationprogress;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A milestone reached by an organization, published as an application event and kept (as a JSON
 * set) in the external configuration store. Two events are equal when they are of the same type
 * for the same organization, so the set holds one event per type.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString
public class OrganizationProgressEvent implements Serializable {

    @EqualsAndHashCode.Include
    private String organizationId;

    @EqualsAndHashCode.Include
    private OrganizationProgressEventType eventType;

    private String garravanVersion;

    private String javaVersion;

    private String logonMode;

    private String dbType;

    private int migratedTestCasesNumber;

    private int migratedMessageGroupsNumber;

    public OrganizationProgressEvent(String organizationId, OrganizationProgressEventType eventType) {
        this.organizationId = organizationId;
        this.eventType = eventType;
    }
}
