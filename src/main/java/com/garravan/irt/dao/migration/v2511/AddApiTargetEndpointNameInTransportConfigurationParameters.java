/*
 * Renames target-endpoint parameters in API proxy transport configurations so that they carry the
 * name of the proxy's target endpoint. processForOrganization loads the alive actual API_PROXY
 * objects and indexes those without a next version by group id. For every API_MANAGEMENT
 * landscape, it fetches the transport configurations of the proxies whose agent matches the
 * landscape's source agent. For each configuration, resolveTargetEndpointName follows
 * proxy-to-endpoint links and reads the single endpoint's XML payload to get its name.
 * updateConfigurationWithEndpoint then rewrites the parameter names, and the configuration is
 * serialized and updated. batchMode is passed to every DAO call that takes it.
 */
package com.garravan.irt.dao.migration.v2511;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.ApiProxyTransportConfigurationData;
import com.garravan.irt.common.model.transport.ApiProxyTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.dataformat.xml.XmlMapper;

/**
 * Migration for adding endpoint name to transport configuration parameters for API Management instances.
 * <p>
 * For each API proxy related to an API_MANAGEMENT landscape, the migration retrieves
 * exactly one associated API_TARGET_ENDPOINT, parses it from its XML payload, and extracts the endpoint "name" field.
 * The extracted endpoint name is then inserted as a qualifier into the names of existing targetEndpoint parameters.
 * <p>
 * Example:
 * BEFORE: targetEndpoint.isCached
 * AFTER:  targetEndpoint.<endpointName>.isCached
 * <p>
 * Behavior:
 * - If a proxy doesn't have exactly one target endpoint → the configuration is skipped.
 * - If endpoint name cannot be resolved → the configuration is skipped.
 * - If processing a configuration fails → processing stops and an error is thrown.
 */
@Slf4j
@Service
public class AddApiTargetEndpointNameInTransportConfigurationParameters extends DataMigration {

    private static final String PROPERTY_NAME = "apiTargetEndpointNameInTransportConfigurationParametersAdded";

    /**
     * A plain XmlMapper created per instance, used only to read endpoint payloads into maps.
     */
    private final ObjectMapper XML_OBJECT_MAPPER;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TransportConfigurationDao transportConfigurationDao;
    private final LandscapeDao landscapeDao;
    private final TrackedObjectDao trackedObjectDao;

    public AddApiTargetEndpointNameInTransportConfigurationParameters(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationDao transportConfigurationDao,
        LandscapeDao landscapeDao
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.transportConfigurationDao = transportConfigurationDao;
        this.landscapeDao = landscapeDao;
        this.XML_OBJECT_MAPPER = new XmlMapper();
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {

        // Only alive actual versions of API proxies are searched. An organization with none
        // returns before any landscape is loaded.
        List<TrackedObject> apiProxies = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId)
                .objectTypes(Collections.singletonList(TrackedObjectType.API_PROXY))
                .useAliveActualVersion()
                .build(),
            batchMode
        );

        if (apiProxies.isEmpty()) {
            log.debug("No API_PROXY objects found for organizationId={}", organizationId);
            return;
        }

        // Only proxies with no next version are indexed. If two share a group id, the merge
        // function keeps the first one, so toMap does not throw on duplicates.
        Map<String, TrackedObject> groupIdToTrackedObject = apiProxies.stream()
            .filter(trackedObject -> trackedObject.getNextVersionId() == null)
            .collect(Collectors.toMap(TrackedObject::getGroupId, trackedObject -> trackedObject, (existing, replacement) -> existing));

        // Landscapes are loaded with initAgentProperties set, and only those whose platform equals
        // API_MANAGEMENT continue.
        landscapeDao.searchByCriteria(
                LandscapeSearchCriteria
                    .builder(organizationId)
                    .initAgentProperties(true)
                    .build(),
                batchMode
            )
            .stream()
            .filter(landscape -> landscape.getPlatform().equals(Platform.API_MANAGEMENT))
            .flatMap(landscape -> {
                // These group ids come from every loaded proxy matching the landscape's source
                // agent, including proxies left out of the index above. Their configurations are
                // dropped at the index lookup below.
                List<String> groupIds = apiProxies.stream()
                    .filter(proxy -> proxy.getAgentId().equals(landscape.getSourceAgentId()))
                    .map(TrackedObject::getGroupId)
                    .toList();

                if (groupIds.isEmpty()) {
                    log.debug("Skipping landscapeId={} (no matching API proxies by agentId={})",
                        landscape.getId(), landscape.getSourceAgentId()
                    );
                    return Stream.empty();
                }

                return transportConfigurationDao.getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(
                    landscape.getId(),
                    groupIds,
                    batchMode
                ).stream();
            })
            .forEach(configuration -> {
                try {
                    String groupId = configuration.getTrackedObjectGroupId();

                    // Group ids missing from the index, such as those whose only loaded proxy has
                    // a next version, skip the configuration.
                    TrackedObject proxyObject = groupIdToTrackedObject.getOrDefault(groupId, null);
                    if (proxyObject == null) {
                        return;
                    }

                    String targetEndpointName = resolveTargetEndpointName(proxyObject, batchMode);

                    // When there is no single endpoint or no usable name, the configuration is
                    // left as it is and not written.
                    if (targetEndpointName == null) {
                        return;
                    }

                    updateConfigurationWithEndpoint(configuration, targetEndpointName);

                    // Serializing after the in-place edits is what makes update store them. A
                    // configuration that updateConfigurationWithEndpoint left untouched is still
                    // serialized and updated.
                    configuration.serializeAdditionalData();
                    transportConfigurationDao.update(configuration, batchMode);

                } catch (Exception ex) {
                    // Any failure is rethrown unchecked, which ends the forEach, so later
                    // configurations of this organization are not processed.
                    log.error("Error processing configuration={} | {}", configuration.getId(), ex.getMessage(), ex);
                    throw new RuntimeException("Failed to process configuration " + configuration.getId(), ex);
                }
            });
    }

    /**
     * Edits the deserialized additional data in place and returns nothing, so the caller must
     * serialize it afterwards. Only ApiProxyTransportConfigurationData with a non-empty target
     * endpoint list is changed.
     */
    private void updateConfigurationWithEndpoint(TransportConfiguration configuration, String targetEndpointName) {
        TransportConfiguration.AdditionalData additionalData = configuration.getDeserializedAdditionalData();
        TransportConfigurationData transportConfigurationData = additionalData.getTransportConfigurationData();

        if (!(transportConfigurationData instanceof ApiProxyTransportConfigurationData apiProxyTransportConfigurationData)) {
            return;
        }

        List<TransportConfigurationParameterData> targetEndPointProperties = apiProxyTransportConfigurationData
            .getTargetEndPointProperties();

        if (targetEndPointProperties == null || targetEndPointProperties.isEmpty()) {
            return;
        }

        for (TransportConfigurationParameterData parameterData : targetEndPointProperties) {
            Object metadataObject = parameterData.getTransportConfigurationParameterMetadata();

            // Parameters whose metadata is of another type are skipped.
            if (!(metadataObject instanceof ApiProxyTransportConfigurationParameterMetadata parameterMetadata)) {
                continue;
            }

            String existingKey = parameterMetadata.getParameterKey();
            // Blank keys, and keys without the targetEndpoint. prefix, are left as they are.
            if (StringUtils.isBlank(existingKey) || !existingKey.startsWith("targetEndpoint.")) {
                continue;
            }

            int lastDotIndex = existingKey.lastIndexOf('.');
            if (lastDotIndex == -1) {
                continue;
            }

            // Only the last segment survives, so an existing qualifier is replaced rather than
            // nested. With endpoint name backend, both targetEndpoint.isCached and
            // targetEndpoint.old.isCached become targetEndpoint.backend.isCached.
            String propertySuffix = existingKey.substring(lastDotIndex + 1);
            String newKey = "targetEndpoint." + targetEndpointName + "." + propertySuffix;

            // The new value is written to the parameter name; the key read above is not changed.
            parameterMetadata.setParameterName(newKey);
        }
    }

    /**
     * Returns the endpoint name, or null in three cases: the proxy has no linked endpoint, it does
     * not have exactly one alive actual endpoint, or the name is missing or blank. An IOException
     * from reading the payload propagates to the caller.
     */
    private String resolveTargetEndpointName(TrackedObject proxyObject, boolean batchMode) throws IOException {
        List<String> parentIds = List.of(proxyObject.getId());
        List<TrackedObjectType> childObjectTypes = List.of(TrackedObjectType.API_TARGET_ENDPOINT);

        // Reads the links from this proxy version to its API_TARGET_ENDPOINT children.
        List<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinks = trackedObjectDao
            .getTrackedObjectLinksByParentIdsAndChildObjectTypes(parentIds,
                childObjectTypes,
                batchMode
            );

        List<String> childTrackedObjectIds = trackedObjectToTrackedObjectLinks.stream()
            .map(TrackedObjectToTrackedObjectLink::getChildId)
            .collect(Collectors.toList());

        if (childTrackedObjectIds.isEmpty()) {
            return null;
        }

        // The linked ids are narrowed with useAliveActualVersion, so links that match no alive
        // actual endpoint do not count.
        List<TrackedObject> apiTargetEndpoints = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(proxyObject.getOrganizationId())
                .objectTypes(List.of(TrackedObjectType.API_TARGET_ENDPOINT))
                .trackedObjectIds(childTrackedObjectIds)
                .useAliveActualVersion()
                .build(),
            batchMode
        );

        // Zero or several endpoints leave the name ambiguous, so null is returned. The logged
        // count is the number of links, not the number of endpoints found.
        if (apiTargetEndpoints.size() != 1) {
            log.debug("Skipping proxyObject={} because it has {} API_TARGET_ENDPOINT links (expected 1).Note related to current migration",
                proxyObject.getId(), childTrackedObjectIds.size()
            );
            return null;
        }

        TrackedObject targetEndpointObject = apiTargetEndpoints.get(0);

        String payloadId = targetEndpointObject.getPayloadId();
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(payloadId, batchMode);
        // The entry is decompressed before getPayload is read.
        blobStoreEntry.decompress();

        // XmlMapper turns the root element's child elements and attributes into map keys, so the
        // name can come from either. For example, an attribute name=" backend " yields backend
        // after the trim below.
        Map<String, Object> endpointData = XML_OBJECT_MAPPER.readValue(
            blobStoreEntry.getPayload(),
            new TypeReference<Map<String, Object>>() {
            }
        );

        Object nameValue = endpointData.get("name");

        if (nameValue == null) {
            return null;
        }

        // The value is trimmed, and a blank result counts as no name.
        String endpointName = nameValue.toString().trim();

        if (endpointName.isEmpty()) {
            return null;
        }

        return endpointName;

    }
}
