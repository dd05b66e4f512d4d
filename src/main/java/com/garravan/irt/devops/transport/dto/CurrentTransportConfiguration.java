package com.garravan.irt.devops.transport.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.SecurityContentReference;
import com.garravan.irt.common.model.transport.RelatedObjectInfo;
import com.garravan.irt.common.model.transport.TransportConfigurationData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The transport configuration of an object in a landscape as it applies now: the stored values
 * merged with the object's current parameters, the object in each landscape item, the related
 * objects, the security content references and what failed validation.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CurrentTransportConfiguration {

    private TransportConfigurationData transportConfigurationData;
    private Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap = new HashMap<>();
    private List<RelatedObjectInfo> relatedObjectInfoList = new ArrayList<>();
    /**
     * References whose value is a plain name, not a parameter.
     */
    private List<SecurityContentReference> simpleSecurityContentReferences = new ArrayList<>();
    /**
     * Loaded from the tenants when needed; not stored.
     */
    @JsonIgnore
    private Map<String, SecurityContentReferenceStorage> landscapeItemIdToSecurityContentReferenceStorageMap = new HashMap<>();
    private Map<String, List<SecurityContentReference>> landscapeItemIdToNotFoundSecurityContentReferencesMap = new HashMap<>();
    private List<String> validationErrors = new ArrayList<>();
}
