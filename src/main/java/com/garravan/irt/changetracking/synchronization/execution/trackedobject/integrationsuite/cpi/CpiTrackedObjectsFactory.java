/*
 * Builds the TrackedObject records and BlobStoreEntry payloads that change tracking keeps for
 * Cloud Integration content: packages, artifacts, documents, artifact resources, iFlow external
 * configurations, distribution configs and topics. Each tracked-object builder copies organization
 * and agent ids from the Agent, assigns a fresh random groupId and ends by serializing its
 * additional data. Artifact and document builders take an already built package TrackedObject and
 * copy its name, id, external id, displayed name and configure-only flag into the child. Blob
 * builders wrap model XML, bundled archives, resource bytes or JSON into payload entries, and
 * createExternalConfigurationTrackedObject attaches its own blob through payloadId.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi;

import com.garravan.commons.HashBuilder;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackageMode;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResource;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiIntegrationDocument;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectsFactory;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.pro.simplequery.dto.SwcMappingObjectDto;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.ObjectWriter;

/**
 * Holds only static factory methods; the inherited setSystemIdToAdditionalData is the first step
 * of every tracked-object builder here except createTopicVirtualObject, which sets the system id
 * directly.
 */
public class CpiTrackedObjectsFactory extends TrackedObjectsFactory {

    /**
     * Builds the package-level record that the artifact and document builders later use as their
     * parent; the configure-only flag is computed here from the package mode and the discovery
     * package set.
     */
    public static TrackedObject createTrackedObjectForPackage(Agent agent, IntegrationPackage integrationPackage, Set<String> discoveryIntegrationPackages) {
        TrackedObject trackedObjectPackage = new TrackedObject();

        setSystemIdToAdditionalData(trackedObjectPackage, agent);
        trackedObjectPackage.setOrganizationId(agent.getOrganizationId());
        trackedObjectPackage.setAgentId(agent.getId());
        // A new random UUID on each call, so two calls for the same package yield different group
        // ids.
        trackedObjectPackage.setGroupId(UUID.randomUUID().toString());
        trackedObjectPackage.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        // Name and swcName are both the technical name; child objects later read getName() of this
        // record as their own swcName and package technical name.
        trackedObjectPackage.setName(integrationPackage.getTechnicalName());
        trackedObjectPackage.setSwcName(integrationPackage.getTechnicalName());
        trackedObjectPackage.setObjectType(TrackedObjectType.PACKAGE);
        trackedObjectPackage.setExternalId(integrationPackage.getExternalId());
        trackedObjectPackage.setCreationDate(new Date());
        trackedObjectPackage.setLastChangeDate(integrationPackage.getModificationDate());
        trackedObjectPackage.setVersion(integrationPackage.getVersion());
        trackedObjectPackage.setChangeBy(integrationPackage.getModifiedBy());
        trackedObjectPackage.setDisplayedName(integrationPackage.getDisplayedName());
        // True only for READ_ONLY packages whose technical name equals, or sits under, a discovery
        // package name; children copy this flag instead of recomputing it.
        trackedObjectPackage.setConfigureOnlyContent(
            checkIfPackageIsConfigureOnly(
                integrationPackage.getTechnicalName(),
                integrationPackage.getMode(),
                discoveryIntegrationPackages
            )
        );

        // These values live in the additional data and only reach the stored form through
        // serializeAdditionalData below.
        trackedObjectPackage.getDeserializedAdditionalData().setPackageDisplayedName(integrationPackage.getDisplayedName());
        trackedObjectPackage.getDeserializedAdditionalData().setPackageVendor(integrationPackage.getVendor());
        trackedObjectPackage.getDeserializedAdditionalData().setPackageShortDescription(integrationPackage.getShortDescription());

        // Produces "<agent url><itspaces prefix>/shell/design/contentpackage/<technical name>",
        // the same prefix that buildLinkToRemoteObjectForCpiArtifact extends for artifacts.
        String linkToRemoteObject = String.format(
            "%s%s/shell/design/contentpackage/%s",
            agent.getUrlRemovingDefaultPortIfNecessary(),
            agent.getItspacesPrefix(),
            integrationPackage.getTechnicalName()
        );
        trackedObjectPackage.getDeserializedAdditionalData().setLinkToRemoteObject(linkToRemoteObject);

        // Called last so it covers every change made through getDeserializedAdditionalData()
        // above.
        trackedObjectPackage.serializeAdditionalData();

        return trackedObjectPackage;
    }

    /**
     * Builds the record for one design-time artifact inside a package, taking package name, id,
     * external id, displayed name and configure-only flag from the given package TrackedObject.
     */
    public static TrackedObject createTrackedObjectForArtifact(Agent agent, TrackedObject integrationPackage, CpiArtifact artifactObjectData) {
        TrackedObject trackedObjectArtifact = new TrackedObject();

        setSystemIdToAdditionalData(trackedObjectArtifact, agent);
        trackedObjectArtifact.setOrganizationId(agent.getOrganizationId());
        trackedObjectArtifact.setAgentId(agent.getId());
        trackedObjectArtifact.setGroupId(UUID.randomUUID().toString());
        trackedObjectArtifact.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        trackedObjectArtifact.setName(artifactObjectData.getTechnicalName());
        // Enum.valueOf throws IllegalArgumentException if the artifact's type string matches no
        // TrackedObjectType constant, and NullPointerException if it is null.
        trackedObjectArtifact.setObjectType(TrackedObjectType.valueOf(artifactObjectData.getTrackedObjectType()));
        trackedObjectArtifact.setExternalId(artifactObjectData.getExternalId());
        trackedObjectArtifact.setSwcName(integrationPackage.getName());
        trackedObjectArtifact.setCreationDate(new Date());
        trackedObjectArtifact.setLastChangeDate(artifactObjectData.getModificationDate());
        trackedObjectArtifact.setChangeBy(artifactObjectData.getModifiedBy());
        trackedObjectArtifact.setVersion(artifactObjectData.getVersion());
        // Links the artifact to its package by the package record's id, so that record needs its
        // id in place before this call.
        trackedObjectArtifact.setPackageId(integrationPackage.getId());
        trackedObjectArtifact.setDisplayedName(artifactObjectData.getDisplayedName());
        trackedObjectArtifact.setConfigureOnlyContent(integrationPackage.isConfigureOnlyContent());

        trackedObjectArtifact.getDeserializedAdditionalData().setPackageExternalId(integrationPackage.getExternalId());
        trackedObjectArtifact.getDeserializedAdditionalData().setPackageTechnicalName(integrationPackage.getName());
        // Read from the package's additional data, so the package record must carry a displayed
        // name there, as createTrackedObjectForPackage sets it.
        trackedObjectArtifact.getDeserializedAdditionalData().setPackageDisplayedName(integrationPackage.getDeserializedAdditionalData().getPackageDisplayedName());
        trackedObjectArtifact.getDeserializedAdditionalData().setArtifactDescription(artifactObjectData.getDescription());

        // Must follow setObjectType, because the link builder switches on the type stored in
        // trackedObjectArtifact.
        StringBuilder linkToRemoteObject = buildLinkToRemoteObjectForCpiArtifact(agent, integrationPackage, artifactObjectData, trackedObjectArtifact);
        trackedObjectArtifact.getDeserializedAdditionalData().setLinkToRemoteObject(linkToRemoteObject.toString());

        trackedObjectArtifact.serializeAdditionalData();

        // Returned with additional data already serialized; later changes to it need another
        // serializeAdditionalData call.
        return trackedObjectArtifact;
    }

    /**
     * Builds the record for an integration document in a package, filled the same way as an
     * artifact but with file name, description, content type and url in the additional data and no
     * remote link.
     */
    public static TrackedObject createTrackedObjectForDocument(
        Agent agent,
        TrackedObject integrationPackage,
        CpiIntegrationDocument document
    ) {
        TrackedObject trackedObjectDocument = new TrackedObject();

        setSystemIdToAdditionalData(trackedObjectDocument, agent);
        trackedObjectDocument.setOrganizationId(agent.getOrganizationId());
        trackedObjectDocument.setAgentId(agent.getId());
        trackedObjectDocument.setGroupId(UUID.randomUUID().toString());
        trackedObjectDocument.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        trackedObjectDocument.setName(document.getTechnicalName());
        // Same valueOf rule as for artifacts: an unknown or null type string throws instead of
        // returning.
        trackedObjectDocument.setObjectType(TrackedObjectType.valueOf(document.getTrackedObjectType()));
        trackedObjectDocument.setExternalId(document.getExternalId());
        trackedObjectDocument.setSwcName(integrationPackage.getName());
        trackedObjectDocument.setCreationDate(new Date());
        trackedObjectDocument.setLastChangeDate(document.getModificationDate());
        trackedObjectDocument.setChangeBy(document.getModifiedBy());
        trackedObjectDocument.setVersion(document.getVersion());
        trackedObjectDocument.setPackageId(integrationPackage.getId());
        trackedObjectDocument.setDisplayedName(document.getDisplayedName());
        trackedObjectDocument.setConfigureOnlyContent(integrationPackage.isConfigureOnlyContent());

        trackedObjectDocument.getDeserializedAdditionalData().setPackageExternalId(integrationPackage.getExternalId());
        trackedObjectDocument.getDeserializedAdditionalData().setPackageTechnicalName(integrationPackage.getName());
        trackedObjectDocument.getDeserializedAdditionalData().setPackageDisplayedName(integrationPackage.getDeserializedAdditionalData().getPackageDisplayedName());
        // Document-specific metadata goes only into additional data, so it is part of the record
        // only after the serialize call below.
        trackedObjectDocument.getDeserializedAdditionalData().setFileName(document.getFileName());
        trackedObjectDocument.getDeserializedAdditionalData().setDocumentDescription(document.getDescription());
        trackedObjectDocument.getDeserializedAdditionalData().setContentType(document.getContentType());
        trackedObjectDocument.getDeserializedAdditionalData().setUrl(document.getUrl());

        trackedObjectDocument.serializeAdditionalData();

        return trackedObjectDocument;
    }

    /**
     * Builds the record for a file inside an artifact, such as a script, keyed by the parent's
     * name plus the resource path; its dates, author and version come from the parent, not from
     * the resource.
     */
    public static TrackedObject createResourceTrackedObject(
        Agent agent,
        String packageTechnicalName,
        TrackedObject parentTrackedObject,
        ArtifactResource resource,
        TrackedObjectType trackedObjectType,
        TrackedObjectType parentTrackedObjectType
    ) {
        StringBuilder resourceNameBuilder = new StringBuilder();
        // isNotEmpty treats null and "" alike, so a resource without location gets no leading
        // slash.
        if (StringUtils.isNotEmpty(resource.getResourceLocation())) {
            resourceNameBuilder.append(resource.getResourceLocation()).append("/");
        }
        // Example: location "script", name "a", extension "groovy" give "script/a.groovy"; with no
        // location the result is "a.groovy".
        resourceNameBuilder.append(resource.getResourceName()).append(".");
        resourceNameBuilder.append(resource.getResourceExtension());
        String resourceName = resourceNameBuilder.toString();
        TrackedObject trackedObject = new TrackedObject();

        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        // Combines the parent's name with the resource path so resources with the same file name
        // under different parents get distinct names.
        trackedObject.setName(TrackedObject.buildNameForCpiOrApiMgmtResource(parentTrackedObject.getName(), resourceName));
        trackedObject.setObjectType(trackedObjectType);
        // Derived from only the parent's name and the resource path, so rebuilding the same
        // resource of the same parent gives the same external id, unlike groupId.
        trackedObject.setExternalId(HashBuilder.init()
            .append(parentTrackedObject.getName())
            .append(resourceName)
            .build()
        );
        trackedObject.setSwcName(packageTechnicalName);
        trackedObject.setCreationDate(new Date());
        // The resource has no timestamp, author or version of its own, so it mirrors the parent's
        // values.
        trackedObject.setLastChangeDate(parentTrackedObject.getLastChangeDate());
        trackedObject.setChangeBy(parentTrackedObject.getChangeBy());
        trackedObject.setVersion(parentTrackedObject.getVersion());

        // Records which kind of parent owns this resource, since the caller passes the parent type
        // separately from the parent object.
        trackedObject.getDeserializedAdditionalData().setParentObjectType(parentTrackedObjectType);

        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * Builds the configuration record for one iFlow together with its JSON payload blob;
     * IOException from serializing the configuration list propagates to the caller.
     */
    public static TrackedObject createExternalConfigurationTrackedObject(
        Agent agent,
        TrackedObject iFlowTrackedObject,
        List<CpiExternalConfiguration> cpiExternalConfigurationList,
        ObjectMapper jsonMapper
    ) throws IOException {
        TrackedObject trackedObject = new TrackedObject();

        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        // Name is derived from the iFlow name, and the blob below uses the same derived name, so
        // record and payload stay paired.
        trackedObject.setName(TrackedObject.buildNameForIFlowConfiguration(iFlowTrackedObject.getName()));
        trackedObject.setObjectType(TrackedObjectType.CPI_IFLOW_CONFIGURATION);
        // Built from the iFlow name and the fixed type name, so each iFlow name maps to exactly
        // one configuration external id.
        trackedObject.setExternalId(HashBuilder.init()
            .append(iFlowTrackedObject.getName())
            .append(TrackedObjectType.CPI_IFLOW_CONFIGURATION.toString())
            .build()
        );
        trackedObject.setSwcName(iFlowTrackedObject.getSwcName());
        trackedObject.setCreationDate(new Date());
        // Uses the creation date just set, so both timestamps are identical for a freshly built
        // configuration.
        trackedObject.setLastChangeDate(trackedObject.getCreationDate());
        trackedObject.setChangeBy(iFlowTrackedObject.getChangeBy());

        // Serialized before the blob is built; the blob carries its own separate additional data.
        trackedObject.serializeAdditionalData();

        // The payload is the pretty-printed JSON of the whole configuration list, compressed.
        BlobStoreEntry payloadEntry = createBlobStoreEntryForExternalConfiguration(
            cpiExternalConfigurationList,
            iFlowTrackedObject,
            jsonMapper,
            agent.getOrganizationId()
        );

        // Both the id and the entry object are set, so callers can use either the reference or the
        // attached entry.
        trackedObject.setPayloadId(payloadEntry.getId());
        trackedObject.setPayloadEntry(payloadEntry);

        return trackedObject;
    }

    /**
     * Convenience overload that derives the distribution config name from the source iFlow and
     * reuses the iFlow's package (swcName).
     */
    public static TrackedObject createCpiIFlowDistributionConfigTrackedObject(Agent agent, TrackedObject sourceIFlowTrackedObject, String changeBy) {
        return createCpiIFlowDistributionConfigTrackedObject(
            agent,
            TrackedObject.buildNameForDistributionConfiguration(sourceIFlowTrackedObject.getName()),
            sourceIFlowTrackedObject.getSwcName(),
            changeBy
        );
    }

    /**
     * Builds a distribution config record that exists only in the IRT registry, with no external
     * id and no remote counterpart.
     */
    public static TrackedObject createCpiIFlowDistributionConfigTrackedObject(Agent agent, String name, String packageName, String changeBy) {
        TrackedObject trackedObject = new TrackedObject();

        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        // Unlike the other builders, the registry is IRT_REGISTRY rather than CLOUD_INTEGRATION.
        trackedObject.setRegistryType(RegistryType.IRT_REGISTRY);
        trackedObject.setName(name);
        trackedObject.setObjectType(TrackedObjectType.CPI_IFLOW_DISTRIBUTION_CONFIG);
        // Explicitly null because no remote system object backs this record.
        trackedObject.setExternalId(null);
        trackedObject.setSwcName(packageName);
        trackedObject.setCreationDate(new Date());
        // A separate new Date(), so creation and last change dates may differ by a few
        // milliseconds.
        trackedObject.setLastChangeDate(new Date());
        trackedObject.setChangeBy(changeBy);

        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * Wraps the model XML of a CPI object as a tracked-object payload, compressing it only when
     * asked; the stored name is the file name stripped of folder and extension.
     */
    public static BlobStoreEntry createBlobStoreEntryForCpiObject(
        CpiObjectModel cpiObjectModel,
        String organizationId,
        boolean compress
    ) throws IOException {
        // The pair's left side is the full path of the model file and its right side the XML
        // bytes.
        MutablePair<String, byte[]> pair = cpiObjectModel.getModelXml();
        byte[] payload = pair.getRight();

        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);

        // Compression happens before the metadata is set, so the stored name and extension
        // describe the original file, not the compressed form.
        if (compress) {
            payloadEntry.compress();
        }

        payloadEntry.setCreationDate(new Date());
        // retrieveFilename returns null when the path has no slash or does not end in the payload
        // extension, leaving the name unset.
        payloadEntry.getDeserializedAdditionalData().setName(retrieveFilename(pair.getLeft(), cpiObjectModel.getPayloadExtension()));
        payloadEntry.getDeserializedAdditionalData().setExtension(cpiObjectModel.getPayloadExtension());
        payloadEntry.serializeAdditionalData();

        return payloadEntry;
    }

    /**
     * Stores the bundled artifact model as an archive entry, uncompressed, named by technical name
     * with extension "zip".
     */
    public static BlobStoreEntry createBlobStoreEntryForCpiArtifactArchive(
        CpiObjectModel cpiObjectModel,
        String organizationId
    ) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.CPI_IFLOW_ARCHIVE);
        payloadEntry.setPayload(cpiObjectModel.getBundledModel());
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(cpiObjectModel.getTechnicalName());
        payloadEntry.getDeserializedAdditionalData().setExtension("zip");
        payloadEntry.serializeAdditionalData();

        return payloadEntry;
    }

    /**
     * Stores raw resource bytes, always compressed, named by resource name and extension only; the
     * resource location is not part of the name.
     */
    public static BlobStoreEntry createBlobStoreEntryForResource(ArtifactResource resource, byte[] payload, String organizationId) throws IOException {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);

        payloadEntry.compress();

        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(resource.getResourceName());
        payloadEntry.getDeserializedAdditionalData().setExtension(resource.getResourceExtension());
        payloadEntry.serializeAdditionalData();

        return payloadEntry;
    }

    /**
     * Serializes the configuration list to pretty-printed JSON and stores it compressed under the
     * iFlow configuration name with extension "json".
     */
    public static BlobStoreEntry createBlobStoreEntryForExternalConfiguration(
        List<CpiExternalConfiguration> cpiExternalConfigurationList,
        TrackedObject iFlowTrackedObject,
        ObjectMapper jsonMapper,
        String organizationId
    ) throws IOException {

        // A new pretty-printing writer from the shared mapper, so the mapper's own settings are
        // left unchanged.
        ObjectWriter objectWriter = jsonMapper.writerWithDefaultPrettyPrinter();
        byte[] payload = objectWriter.writeValueAsBytes(cpiExternalConfigurationList);

        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);

        payloadEntry.compress();

        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(TrackedObject.buildNameForIFlowConfiguration(iFlowTrackedObject.getName()));
        payloadEntry.getDeserializedAdditionalData().setExtension("json");
        payloadEntry.serializeAdditionalData();

        return payloadEntry;
    }

    /**
     * Same as the external configuration blob but for a single mapping DTO, named after the given
     * tracked object.
     */
    public static BlobStoreEntry createBlobStoreEntryForSwcMapping(
        SwcMappingObjectDto swcMappingObjectDto,
        TrackedObject trackedObject,
        ObjectMapper jsonMapper,
        String organizationId
    ) throws IOException {

        ObjectWriter objectWriter = jsonMapper.writerWithDefaultPrettyPrinter();
        byte[] payload = objectWriter.writeValueAsBytes(swcMappingObjectDto);

        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);

        payloadEntry.compress();

        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(trackedObject.getName());
        payloadEntry.getDeserializedAdditionalData().setExtension("json");
        payloadEntry.serializeAdditionalData();

        return payloadEntry;
    }

    /**
     * Builds a virtual topic record from a topic name alone; it has no external id, is authored by
     * "SYSTEM" and its hash depends only on the name.
     */
    public static TrackedObject createTopicVirtualObject(String topicName, Agent agent) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        trackedObject.setName(topicName);
        trackedObject.setCreationDate(new Date());
        trackedObject.setLastChangeDate(new Date());
        trackedObject.setChangeBy("SYSTEM");
        trackedObject.setObjectType(TrackedObjectType.TOPIC);
        // SHA-256 hex of the name, so equal topic names always produce equal hashes.
        trackedObject.setHash(DigestUtils.sha256Hex(trackedObject.getName()));
        // Sets the system id directly instead of calling setSystemIdToAdditionalData like the
        // other builders.
        trackedObject.getDeserializedAdditionalData().setSystemId(agent.getSystemId());
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * Extends the package link with a type-specific folder and the artifact's technical name; the
     * caller's object type decides the folder.
     */
    private static StringBuilder buildLinkToRemoteObjectForCpiArtifact(Agent agent, TrackedObject integrationPackage, CpiArtifact artifactObjectData, TrackedObject trackedObjectArtifact) {
        StringBuilder linkToRemoteObject = new StringBuilder();
        linkToRemoteObject.append(agent.getUrlRemovingDefaultPortIfNecessary());
        linkToRemoteObject.append(agent.getItspacesPrefix());
        linkToRemoteObject.append("/shell/design/contentpackage/");
        linkToRemoteObject.append(integrationPackage.getName());
        // Only the six listed types append a folder segment; any other type gets none and the
        // technical name is appended right after the package name.
        switch (trackedObjectArtifact.getObjectType()) {
            case VALUE_MAPPING:
                linkToRemoteObject.append("/valuemappings/");
                break;
            case CPI_IFLOW:
                linkToRemoteObject.append("/integrationflows/");
                break;
            case SCRIPT_COLLECTION:
                linkToRemoteObject.append("/scriptcollections/");
                break;
            case CPI_MESSAGE_MAPPING:
                linkToRemoteObject.append("/messagemappings/");
                break;
            case CPI_FUNCTION_LIBRARIES:
                linkToRemoteObject.append("/functionlibraries/");
                break;
            case CPI_IMPORTED_ARCHIVES:
                linkToRemoteObject.append("/importedarchives/");
                break;
        }
        linkToRemoteObject.append(artifactObjectData.getTechnicalName());
        return linkToRemoteObject;
    }

    /**
     * Extracts the bare file name from a path that ends in the given extension, or returns null
     * when the pattern does not match.
     */
    private static String retrieveFilename(String fullFilename, String extension) {
        // Greedy ".*" makes the match use the last slash; example: "src/flows/MyFlow.iflw" with
        // extension "iflw" gives "MyFlow".
        Pattern pattern = Pattern.compile(String.format(".*\\/(.+)\\.%s", extension));
        Matcher matcher = pattern.matcher(fullFilename);
        if (matcher.find()) {
            return matcher.group(1);
        }
        // Also reached for a path without any slash, since the pattern requires one before the
        // name.
        return null;
    }

    /**
     * Checks if the package content is CPI-configurable only: the mode is READ-ONLY and the package equals or is a child by pattern of one of the discoveryIntegrationPackages.
     *
     * @param packageTechnicalNameToCheck      the technical name of the package
     * @param mode                             CPI package mode
     * @param discoveryIntegrationPackages set of IRT discovery packages
     * @return true if the package content is CPI-configurable only, otherwise false
     */
    private static boolean checkIfPackageIsConfigureOnly(
        String packageTechnicalNameToCheck,
        IntegrationPackageMode mode,
        Set<String> discoveryIntegrationPackages
    ) {
        // Any mode other than READ_ONLY, including null, means the package is editable, so no name
        // check is done.
        if (mode != IntegrationPackageMode.READ_ONLY) {
            return false;
        }
        // An empty discovery set yields false; a null set throws NullPointerException, but only
        // for READ_ONLY packages.
        return discoveryIntegrationPackages.stream()
            .anyMatch(packageName -> checkIfPackageIsConfigureOnly(packageTechnicalNameToCheck, packageName));
    }

    /**
     * Checks if the package with a given technical name equals or is a child by pattern of the parent package.
     *
     * @param packageTechnicalNameToCheck                  the technical name of the package
     * @param discoveryPackageTechnicalNameToCompareWith the technical name of the parent package by pattern
     * @return true if the package with a given technical name equals or is a child by pattern of the discoveryPackageTechnicalNameToCompareWith, otherwise false
     */
    private static boolean checkIfPackageIsConfigureOnly(String packageTechnicalNameToCheck, String discoveryPackageTechnicalNameToCompareWith) {
        // A plain prefix test is not enough on its own, so the two checks below refine it.
        if (!packageTechnicalNameToCheck.startsWith(discoveryPackageTechnicalNameToCompareWith)) {
            return false;
        }

        // Equal length after a successful prefix test means the names are identical.
        if (packageTechnicalNameToCheck.length() == discoveryPackageTechnicalNameToCompareWith.length()) {
            return true;
        }

        // The next character must be a dot: "com.x.child" is under "com.x" because charAt(5) is
        // '.', while "com.xy" is not because charAt(5) is 'y'.
        return packageTechnicalNameToCheck.charAt(discoveryPackageTechnicalNameToCompareWith.length()) == '.';
    }

}
