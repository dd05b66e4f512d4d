/*
 * Catalogs each kind of tracked integration object as an enum constant with a display title, and
 * groups the constants into many fixed lists and sets for registries, platforms, transport,
 * synchronization, tagging and mapping. Lookup helpers turn a title, part of a constant name, a
 * CPI runtime artifact string, a reference-type string or an IntegrationObjectType into constants.
 * getRegistryTypeByObjectType maps back from a constant to the first registry group that contains
 * it. Group methods build a fresh list or set on every call, and many derived groups are made by
 * joining or subtracting base groups, so editing a base list changes every group built from it.
 * Two static maps, filled once at class initialization, pair four parent types with their child
 * types in both directions.
 */
package com.garravan.irt.common.model.enumeration;

import com.garravan.irt.common.model.Agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;

public enum TrackedObjectType {

    /**
     * Each constant carries a display title that fromTitle matches exactly, while
     * convertFromPartOfName matches the constant name instead, so renaming a constant or editing a
     * title changes which lookup finds it.
     */
    CHANNEL("Communication Channel"),
    ICO("Integrated Configuration"),
    SENDER_AGREEMENT("Sender Agreement"),
    RECEIVER_AGREEMENT("Receiver Agreement"),
    PARTY("Communication Party"),
    COMPONENT("Business Component"),
    SYSTEM("Business System"),
    SCENARIO("Configuration Scenario"),
    PRO_IFLOW("PI Integration Flow"),
    DIR_FOLDER("Dir Folder"),
    ID_FILE_TRANSPORT("ID File Transport"),
    ID_CTS_CHILD_TRANSPORT("ID CTS Child Transport"),
    PI_AGREEMENT("TPM Agreement"),
    PI_CPROFILE("TPM Certificate Profile"),
    PI_CODELIST("TPM Code List"),
    PI_FPROFILE("TPM Functional Profile"),
    PI_PARTNER("TPM Partner"),
    PI_TEMPLATE("TPM Template"),
    CONTEXT_OBJECTS("Context Objects"),
    DATA_TYPE("Data Type"),
    DATA_TYPE_ENCHANCEMENT("Data Type Enhancement"),
    EXTERNAL_DEFINITION("External Definition"),
    EXTERNAL_MESSAGE("External Message"),
    FOLDER("ESR Folder"),
    FUNCTION_LIBRARY("Function Library"),
    FUNCTION_MODULE("Function Module"),
    IDOC("IDoc"),
    IMPORTED_ARCHIVE("Imported Archive"),
    ARCHIVE_PROGRAM("Archive Program"),
    MAPPING_TEMPLATE("Mapping Template"),
    MESSAGE_MAPPING("Message Mapping"),
    OPERATION("Operation"),
    OPERATION_MAPPING("Operation Mapping"),
    RFC_MESSAGE("RFC Message"),
    SERVICE_INTERFACE("Service Interface"),
    MESSAGE_TYPE("Message Type"),
    ESR_FILE_TRANSPORT("ESR File Transport"),
    ESR_CTS_CHILD_TRANSPORT("ESR CTS Child Transport"),
    INTERFACE_DETERMINATION("Interface Determination"),
    RECEIVER_DETERMINATION("Receiver Determination"),
    /**
     * JAVA_MAPPING, XSL_MAPPING and ABAP_MAPPING appear in none of the registry groups, so
     * registryType() and getRegistryTypeByObjectType throw IllegalArgumentException for them.
     */
    JAVA_MAPPING("Java Mapping"),
    XSL_MAPPING("Xsl Mapping"),
    ABAP_MAPPING("Abap Mapping"),

    /**
     * From PACKAGE through URL_DOCUMENT, the sixteen constants are exactly the members of
     * getCpiObjectTypes, so each resolves to CLOUD_INTEGRATION.
     */
    PACKAGE("Package"),
    CPI_IFLOW("Integration Flow"),
    SCRIPT_COLLECTION("Script Collection"),
    CPI_MESSAGE_MAPPING("CPI Message Mapping"),
    CPI_FUNCTION_LIBRARIES("CPI Function Libraries"),
    CPI_IMPORTED_ARCHIVES("CPI Imported Archives"),
    MAPPING("Mapping"),
    SCRIPT("Script"),
    ARCHIVE("Archive"),
    SCHEMA("Schema"),
    CPI_FUNC_LIB("CPI Function Library"),
    CPI_IMPORTED_ARCHIVE("CPI Imported Archive"),
    CPI_IFLOW_CONFIGURATION("IFlow Configuration"),
    VALUE_MAPPING("Value Mapping"),
    FILE_DOCUMENT("File Document"),
    URL_DOCUMENT("Url Document"),

    /**
     * These nine constants form getCloudTpmObjectTypes in the same order; subsets of them drive
     * the versioned, integration advisory, business entity and draft transport checks further
     * down.
     */
    CLOUD_COMPANY_PROFILE("Company Profile"),
    CLOUD_SUBSIDIARY("Subsidiary"),
    CLOUD_TRADING_PARTNER("Trading Partner"),
    CLOUD_COMMUNICATION_PARTNER("Communication Partner"),
    CLOUD_AGREEMENT_TEMPLATE("Agreement Template"),
    CLOUD_AGREEMENT("Agreement"),
    CLOUD_MIG("Message Implementation Guideline"),
    CLOUD_MAG("Mapping Guideline"),
    CLOUD_B2B_SCENARIO("B2B Scenario"),

    /**
     * The two parameter types and ALTERNATIVE_PARTNER, together with PD_PARTNER declared further
     * down, form the partner directory group; the next three constants form the security content
     * group.
     */
    STRING_PARAMETER("String Parameter"),
    BINARY_PARAMETER("Binary Parameter"),
    ALTERNATIVE_PARTNER("Alternative Partner"),
    USER_CREDENTIALS("User Credentials"),
    OAUTH2_CLIENT_CREDENTIALS("OAuth2 Client Credentials"),
    SECURE_PARAMETER("Secure Parameter"),

    /**
     * Only API_PROXY and the two key value maps count as API Management main types and as
     * transportable; the other six are the resource types.
     */
    API_PROXY("Api Proxy"),
    API_PROXY_ENDPOINT("Api Proxy Endpoint"),
    API_RESOURCE("Api Resource"),
    API_TARGET_ENDPOINT("Api Target Endpoint"),
    API_DOCUMENTATION("Api Documentation"),
    API_FILE_RESOURCE("Api File Resource"),
    API_POLICY("Api Policy"),
    ENCRYPTED_KEY_VALUE_MAP("Encrypted Key Value Map"),
    KEY_VALUE_MAP("Key Value Map"),

    /**
     * API_PACKAGE belongs to getApiHubObjectTypes but not to getApiHubMainObjectTypes.
     */
    API_PACKAGE("Api Package"),
    REST_API("Rest Api"),
    ODATA_API("OData Api"),
    ODATAV4_API("OData V4 Api"),
    SOAP_API("Soap Api"),

    /**
     * These, together with CTS_TRANSPORT and SWC_MAPPING, form getIrtRegistryObjectTypes, though
     * getIrtRegistryObjectTypesByPlatform hands out only a platform-specific part and never
     * SWC_MAPPING.
     */
    CPI_TRANSPORT_CONFIGURATION("CPI Transport Configuration"),
    PRO_TRANSPORT_CONFIGURATION("PRO Transport Configuration"),
    API_MANAGEMENT_TRANSPORT_CONFIGURATION("Api Management Transport Configuration"),
    SHARED_MAPPING("Shared Mapping"),
    SHARED_SCRIPT("Shared Script"),
    SHARED_ARCHIVE("Shared Archive"),
    SHARED_SCHEMA("Shared Schema"),
    CPI_IFLOW_DISTRIBUTION_CONFIG("CPI IFlow Distribution Config"),

    PD_PARTNER("Partner"),
    CTS_TRANSPORT("CTS Transport"),
    SWC_MAPPING("SWC Mapping"),
    /**
     * TOPIC sits in no registry group, so asking for its registry type throws
     * IllegalArgumentException.
     */
    TOPIC("Topic");

    /**
     * Set once by the constructor; fromTitle compares against it with case-sensitive equals.
     */
    private String title;

    /**
     * Filled only by addMapEntry during class initialization; each key has one entry, so a second
     * put for the same parent or child would replace the earlier pairing.
     */
    private static final Map<TrackedObjectType, TrackedObjectType> parentTypeToChildTypeMap = new HashMap<>();
    private static final Map<TrackedObjectType, TrackedObjectType> childTypeToParentTypeMap = new HashMap<>();

    /**
     * Records a pair in both maps at once so the two lookups stay inverse to each other; it is
     * called only from the static initializer, which runs once before the enum is used.
     */
    private static void addMapEntry(TrackedObjectType parentObjectType, TrackedObjectType childObjectType) {
        parentTypeToChildTypeMap.put(parentObjectType, childObjectType);
        childTypeToParentTypeMap.put(childObjectType, parentObjectType);
    }

    static {
        // These four pairs are the same, in the same order, as getParentObjectTypes and
        // getChildObjectTypes return, so a pair added here needs adding to both of those lists
        // too.
        addMapEntry(EXTERNAL_DEFINITION, EXTERNAL_MESSAGE);
        addMapEntry(SERVICE_INTERFACE, OPERATION);
        addMapEntry(IMPORTED_ARCHIVE, ARCHIVE_PROGRAM);
        addMapEntry(FUNCTION_MODULE, RFC_MESSAGE);
    }

    TrackedObjectType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Rebuilds the full transport list on every call and scans it linearly; the CTS and file
     * transport types return false because getAllowedForTransport removes them.
     */
    public boolean allowedForTransport() {
        return getAllowedForTransport().contains(this);
    }

    /**
     * Returns a new mutable list of each constant whose name, not title, contains the text
     * ignoring case, in declaration order; null or blank input gives an empty list. For example
     * "cpi_func" matches CPI_FUNCTION_LIBRARIES and CPI_FUNC_LIB, and "mapping" matches eleven
     * constants from MAPPING_TEMPLATE to SWC_MAPPING.
     */
    public static List<TrackedObjectType> convertFromPartOfName(String partOfName) {
        if (StringUtils.isBlank(partOfName)) {
            return new ArrayList<>();
        }
        List<TrackedObjectType> enumElements = new ArrayList<>();
        for (TrackedObjectType trackedObjectType : TrackedObjectType.values()) {
            if (StringUtils.containsIgnoreCase(trackedObjectType.name(), partOfName)) {
                enumElements.add(trackedObjectType);
            }
        }
        return enumElements;
    }

    /**
     * Null maps to null rather than an exception, while a non-null title without an exact,
     * case-sensitive match throws IllegalArgumentException; "Mapping" returns MAPPING but
     * "mapping" throws. The scan returns the first match in declaration order.
     */
    public static TrackedObjectType fromTitle(String title) {
        if (title == null) {
            return null;
        }
        for (TrackedObjectType trackedObjectType : TrackedObjectType.values()) {
            if (trackedObjectType.title.equals(title)) {
                return trackedObjectType;
            }
        }
        throw new IllegalArgumentException(String.format("Object type with title '%s' wasn't found", title));
    }

    /**
     * Maps runtime artifact strings to CPI constants, returning empty for the two API provider
     * kinds and for any unrecognized string; a null argument makes the string switch throw
     * NullPointerException instead of returning empty.
     */
    public static Optional<TrackedObjectType> fromCpiRuntimeArtifactType(String runtimeArtifactType) {
        return switch (runtimeArtifactType) {
            case "INTEGRATION_FLOW" -> Optional.of(TrackedObjectType.CPI_IFLOW);
            case "VALUE_MAPPING" -> Optional.of(TrackedObjectType.VALUE_MAPPING);
            case "SCRIPT_COLLECTION" -> Optional.of(TrackedObjectType.SCRIPT_COLLECTION);
            case "MESSAGE_MAPPING" -> Optional.of(TrackedObjectType.CPI_MESSAGE_MAPPING);
            case "FUNCTION_LIBRARIES" -> Optional.of(TrackedObjectType.CPI_FUNCTION_LIBRARIES);
            case "IMPORTED_ARCHIVES" -> Optional.of(TrackedObjectType.CPI_IMPORTED_ARCHIVES);
            case "REST_API_PROVIDER", "SOAP_API_PROVIDER" -> Optional.empty();
            default -> Optional.empty();
        };
    }

    /**
     * Each registry type maps to one base group; the default branch throws for any constant not
     * named, and a null argument throws NullPointerException from the switch.
     */
    public static List<TrackedObjectType> getObjectTypesByRegistryType(RegistryType registryType) {
        return switch (registryType) {
            case INTEGRATION_DIRECTORY -> getIntegrationDirectoryObjectTypes();
            case REPOSITORY -> getESRObjectTypes();
            case PI_TPM -> getPiTpmObjectTypes();
            case CLOUD_INTEGRATION -> getCpiObjectTypes();
            case CLOUD_TPM -> getCloudTpmObjectTypes();
            case PARTNER_DIRECTORY -> getPartnerDirectoryObjectTypes();
            case SECURITY_CONTENT -> getSecurityContentObjectTypes();
            case API_MANAGEMENT -> getApiManagementObjectTypes();
            case IRT_REGISTRY -> getIrtRegistryObjectTypes();
            case API_HUB -> getApiHubObjectTypes();
            default -> throw new IllegalArgumentException("Unexpected registry type " + registryType.name());
        };
    }

    /**
     * Same mapping as getObjectTypesByRegistryType except that IRT_REGISTRY returns only the part
     * for the given platform, which is the only case where platform is read. Having no default
     * branch, this switch expression compiles only while it names every RegistryType constant.
     */
    public static List<TrackedObjectType> getObjectTypesByRegistryTypeWithIrtRegistryDependentToPlatform(
        RegistryType registryType, Platform platform
    ) {
        return switch (registryType) {
            case INTEGRATION_DIRECTORY -> getIntegrationDirectoryObjectTypes();
            case REPOSITORY -> getESRObjectTypes();
            case PI_TPM -> getPiTpmObjectTypes();
            case CLOUD_INTEGRATION -> getCpiObjectTypes();
            case CLOUD_TPM -> getCloudTpmObjectTypes();
            case PARTNER_DIRECTORY -> getPartnerDirectoryObjectTypes();
            case SECURITY_CONTENT -> getSecurityContentObjectTypes();
            case API_MANAGEMENT -> getApiManagementObjectTypes();
            case IRT_REGISTRY -> getIrtRegistryObjectTypesByPlatform(platform);
            case API_HUB -> getApiHubObjectTypes();
        };
    }

    /**
     * Returns a fixed-size list for PRO and CPI, an immutable List.of for API_MANAGEMENT and a new
     * mutable empty list for API_HUB, so callers cannot count on being able to change the result.
     * As a switch expression without default, it must cover every Platform constant.
     */
    public static List<TrackedObjectType> getIrtRegistryObjectTypesByPlatform(Platform platform) {
        return switch (platform) {
            case PRO -> Arrays.asList(PRO_TRANSPORT_CONFIGURATION, CTS_TRANSPORT);
            case CPI -> Arrays.asList(
                CPI_TRANSPORT_CONFIGURATION, SHARED_MAPPING, SHARED_SCRIPT, SHARED_ARCHIVE, SHARED_SCHEMA, CPI_IFLOW_DISTRIBUTION_CONFIG
            );
            case API_MANAGEMENT -> List.of(API_MANAGEMENT_TRANSPORT_CONFIGURATION);
            case API_HUB -> new ArrayList<>();
        };
    }

    /**
     * Tests the groups in a fixed order and returns the registry of the first group containing the
     * type, so that order decides the result if a type is ever added to two groups. Types in no
     * group, such as JAVA_MAPPING or TOPIC, and a null argument all reach the else branch and
     * throw IllegalArgumentException.
     */
    public static RegistryType getRegistryTypeByObjectType(TrackedObjectType objectType) {
        // DIR_FOLDER is not in getIntegrationDirectoryObjectTypes, so it is named here to still
        // resolve to INTEGRATION_DIRECTORY.
        if (getIntegrationDirectoryObjectTypes().contains(objectType) || DIR_FOLDER.equals(objectType)) {
            return RegistryType.INTEGRATION_DIRECTORY;
        } else if (getESRObjectTypes().contains(objectType)) {
            return RegistryType.REPOSITORY;
        } else if (getPiTpmObjectTypes().contains(objectType)) {
            return RegistryType.PI_TPM;
        } else if (getCpiObjectTypes().contains(objectType)) {
            return RegistryType.CLOUD_INTEGRATION;
        } else if (getCloudTpmObjectTypes().contains(objectType)) {
            return RegistryType.CLOUD_TPM;
        } else if (getPartnerDirectoryObjectTypes().contains(objectType)) {
            return RegistryType.PARTNER_DIRECTORY;
        } else if (getSecurityContentObjectTypes().contains(objectType)) {
            return RegistryType.SECURITY_CONTENT;
        } else if (getApiManagementObjectTypes().contains(objectType)) {
            return RegistryType.API_MANAGEMENT;
        } else if (getIrtRegistryObjectTypes().contains(objectType)) {
            return RegistryType.IRT_REGISTRY;
        } else if (getApiHubObjectTypes().contains(objectType)) {
            return RegistryType.API_HUB;
        } else {
            throw new IllegalArgumentException("Unexpected object type " + objectType);
        }
    }

    /**
     * Delegates to getRegistryTypeByObjectType, which rebuilds each group list per call and throws
     * for a type in no group.
     */
    public RegistryType registryType() {
        return getRegistryTypeByObjectType(this);
    }

    /**
     * Twenty types resolving to REPOSITORY, the two ESR transport types included; Arrays.asList
     * gives a fixed-size list, so add or remove on this and the similar results throws
     * UnsupportedOperationException.
     */
    public static List<TrackedObjectType> getESRObjectTypes() {
        return Arrays.asList(
            CONTEXT_OBJECTS, DATA_TYPE, DATA_TYPE_ENCHANCEMENT, EXTERNAL_DEFINITION, EXTERNAL_MESSAGE, FOLDER,
            FUNCTION_LIBRARY, FUNCTION_MODULE, IDOC, IMPORTED_ARCHIVE, ARCHIVE_PROGRAM, MAPPING_TEMPLATE, MESSAGE_MAPPING, OPERATION,
            OPERATION_MAPPING, RFC_MESSAGE, SERVICE_INTERFACE, MESSAGE_TYPE, ESR_FILE_TRANSPORT, ESR_CTS_CHILD_TRANSPORT
        );
    }

    /**
     * Thirteen types; the two ID transport types here are stripped out again by
     * getAllowedForTransport.
     */
    public static List<TrackedObjectType> getIntegrationDirectoryObjectTypes() {
        return Arrays.asList(
            PARTY, COMPONENT, SYSTEM, CHANNEL, ICO, SENDER_AGREEMENT, RECEIVER_AGREEMENT, SCENARIO, PRO_IFLOW,
            RECEIVER_DETERMINATION, INTERFACE_DETERMINATION, ID_FILE_TRANSPORT, ID_CTS_CHILD_TRANSPORT
        );
    }

    public static List<TrackedObjectType> getPiTpmObjectTypes() {
        return Arrays.asList(PI_AGREEMENT, PI_CPROFILE, PI_CODELIST, PI_FPROFILE, PI_PARTNER, PI_TEMPLATE);
    }

    /**
     * Sixteen types covering both the main CPI artifacts and the seven local resource types that
     * getCpiLocalResourceTypes lists.
     */
    public static List<TrackedObjectType> getCpiObjectTypes() {
        return Arrays.asList(PACKAGE, CPI_IFLOW, SCRIPT_COLLECTION, CPI_MESSAGE_MAPPING, CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES,
            MAPPING, SCRIPT, ARCHIVE, SCHEMA, CPI_FUNC_LIB, CPI_IMPORTED_ARCHIVE, CPI_IFLOW_CONFIGURATION, VALUE_MAPPING,
            FILE_DOCUMENT, URL_DOCUMENT
        );
    }

    /**
     * Unlike getCpiMainObjectTypes, this includes PACKAGE and leaves out script collections,
     * libraries, archives and documents.
     */
    public static List<TrackedObjectType> getCpiMainObjectTypesForTaggingRules() {
        return Arrays.asList(PACKAGE, CPI_IFLOW, CPI_MESSAGE_MAPPING, VALUE_MAPPING);
    }

    public static List<TrackedObjectType> getCpiMainObjectTypesForTicketInformation() {
        return Arrays.asList(CPI_IFLOW, VALUE_MAPPING, SCRIPT_COLLECTION, CPI_MESSAGE_MAPPING, CPI_FUNCTION_LIBRARIES,
            CPI_IMPORTED_ARCHIVES
        );
    }

    public static List<TrackedObjectType> getCloudTpmObjectTypes() {
        return Arrays.asList(
            CLOUD_COMPANY_PROFILE, CLOUD_SUBSIDIARY, CLOUD_TRADING_PARTNER, CLOUD_COMMUNICATION_PARTNER,
            CLOUD_AGREEMENT_TEMPLATE, CLOUD_AGREEMENT, CLOUD_MIG, CLOUD_MAG, CLOUD_B2B_SCENARIO
        );
    }

    /**
     * Concatenates the nine cloud TPM types and the four partner directory types into a new
     * mutable list of 13; the string and binary parameters come in through the partner directory
     * group.
     */
    public static List<TrackedObjectType> getCloudTpmAndPartnerDirectoryWithStringAndBinaryParameterObjectTypes() {
        List<TrackedObjectType> trackedObjectTypes = new ArrayList<>();
        trackedObjectTypes.addAll(getCloudTpmObjectTypes());
        trackedObjectTypes.addAll(getPartnerDirectoryObjectTypes());
        return trackedObjectTypes;
    }

    /**
     * The three partner directory lists differ only in ALTERNATIVE_PARTNER and PD_PARTNER, and the
     * synchronization filter methods below choose between them.
     */
    public static List<TrackedObjectType> getPartnerDirectoryParameterObjectTypes() {
        return Arrays.asList(BINARY_PARAMETER, STRING_PARAMETER);
    }

    public static List<TrackedObjectType> getPartnerDirectoryParameterAndAlternativePartnerObjectTypes() {
        return Arrays.asList(BINARY_PARAMETER, STRING_PARAMETER, ALTERNATIVE_PARTNER);
    }

    public static List<TrackedObjectType> getPartnerDirectoryObjectTypes() {
        return Arrays.asList(BINARY_PARAMETER, STRING_PARAMETER, PD_PARTNER, ALTERNATIVE_PARTNER);
    }

    public static List<TrackedObjectType> getSecurityContentObjectTypes() {
        return Arrays.asList(USER_CREDENTIALS, OAUTH2_CLIENT_CREDENTIALS, SECURE_PARAMETER);
    }

    public static List<TrackedObjectType> getApiHubObjectTypes() {
        return Arrays.asList(API_PACKAGE, REST_API, ODATA_API, ODATAV4_API, SOAP_API);
    }

    /**
     * The same seven local resources as the tail of getCpiObjectTypes; the next method drops
     * CPI_IFLOW_CONFIGURATION and getCpiIFlowResourceTypes keeps only the first four.
     */
    public static List<TrackedObjectType> getCpiLocalResourceTypes() {
        return Arrays.asList(MAPPING, SCRIPT, ARCHIVE, SCHEMA, CPI_FUNC_LIB, CPI_IMPORTED_ARCHIVE, CPI_IFLOW_CONFIGURATION);
    }

    public static List<TrackedObjectType> getCpiLocalResourceTypesExcludingIFlowConfiguration() {
        return Arrays.asList(MAPPING, SCRIPT, ARCHIVE, SCHEMA, CPI_FUNC_LIB, CPI_IMPORTED_ARCHIVE);
    }

    public static List<TrackedObjectType> getCpiIFlowResourceTypes() {
        return Arrays.asList(MAPPING, SCRIPT, ARCHIVE, SCHEMA);
    }

    /**
     * Shared counterparts of the four iflow resource types, held in the IRT registry group rather
     * than the CPI group.
     */
    public static List<TrackedObjectType> getCpiSharedResourceTypes() {
        return Arrays.asList(SHARED_MAPPING, SHARED_SCRIPT, SHARED_ARCHIVE, SHARED_SCHEMA);
    }

    public static List<TrackedObjectType> getCpiMainObjectTypes() {
        return Arrays.asList(
            CPI_IFLOW, SCRIPT_COLLECTION, CPI_MESSAGE_MAPPING, CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES, VALUE_MAPPING, FILE_DOCUMENT,
            URL_DOCUMENT
        );
    }

    public static List<TrackedObjectType> getTpmIntegrationAdvisoryObjectTypes() {
        return Arrays.asList(CLOUD_MIG, CLOUD_MAG);
    }

    /**
     * Five of the nine cloud TPM types; getTpmObjectTypesWithoutVersionedObjectTypes subtracts
     * exactly these and isVersionedTpmObject tests against them.
     */
    public static List<TrackedObjectType> getVersionedTpmObjectTypes() {
        return Arrays.asList(CLOUD_MIG, CLOUD_MAG, CLOUD_AGREEMENT_TEMPLATE, CLOUD_AGREEMENT, CLOUD_B2B_SCENARIO);
    }

    public static List<TrackedObjectType> getB2bDraftTransportableObjectTypes() {
        return Arrays.asList(CLOUD_AGREEMENT, CLOUD_AGREEMENT_TEMPLATE, CLOUD_B2B_SCENARIO);
    }

    /**
     * Copies the nine cloud TPM types and removes CLOUD_MIG and CLOUD_MAG, leaving seven in their
     * original order in a mutable list.
     */
    public static List<TrackedObjectType> getTpmObjectTypesWithoutIntegrationAdvisoryObjectTypes() {
        List<TrackedObjectType> trackedObjectTypes = new ArrayList<>(getCloudTpmObjectTypes());
        trackedObjectTypes.removeAll(getTpmIntegrationAdvisoryObjectTypes());
        return trackedObjectTypes;
    }

    /**
     * Removing the five versioned types from the nine leaves CLOUD_COMPANY_PROFILE,
     * CLOUD_SUBSIDIARY, CLOUD_TRADING_PARTNER and CLOUD_COMMUNICATION_PARTNER.
     */
    public static List<TrackedObjectType> getTpmObjectTypesWithoutVersionedObjectTypes() {
        List<TrackedObjectType> trackedObjectTypes = new ArrayList<>(getCloudTpmObjectTypes());
        trackedObjectTypes.removeAll(getVersionedTpmObjectTypes());
        return trackedObjectTypes;
    }

    /**
     * Unlike the list above, this one also holds CLOUD_AGREEMENT_TEMPLATE, a type that is in the
     * versioned group.
     */
    public static List<TrackedObjectType> getTpmAuxiliaryObjectTypes() {
        return Arrays.asList(
            CLOUD_COMPANY_PROFILE, CLOUD_SUBSIDIARY, CLOUD_TRADING_PARTNER, CLOUD_COMMUNICATION_PARTNER, CLOUD_AGREEMENT_TEMPLATE
        );
    }

    /**
     * Joins 9 TPM, 7 cloud integration, 3 partner directory and 3 security types into 22 entries;
     * it leaves out PD_PARTNER, which the init variant below adds.
     */
    public static List<TrackedObjectType> getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage() {
        List<TrackedObjectType> trackedObjectTypes = new ArrayList<>();
        trackedObjectTypes.addAll(getCloudTpmObjectTypes());
        trackedObjectTypes.addAll(getCloudIntegrationObjectTypesForFilteringDuringSynchronizationIncludingPackage());
        trackedObjectTypes.addAll(getPartnerDirectoryParameterAndAlternativePartnerObjectTypes());
        trackedObjectTypes.addAll(getSecurityContentObjectTypes());
        return trackedObjectTypes;
    }

    /**
     * Same as the filter list above but with the full partner directory group, giving 23 entries
     * including PD_PARTNER.
     */
    public static List<TrackedObjectType> getCpiObjectTypesWhichCanBeUsedDuringInitOfCpiSynchronizationFilter() {
        List<TrackedObjectType> trackedObjectTypes = new ArrayList<>();
        trackedObjectTypes.addAll(getCloudTpmObjectTypes());
        trackedObjectTypes.addAll(getCloudIntegrationObjectTypesForFilteringDuringSynchronizationIncludingPackage());
        trackedObjectTypes.addAll(getPartnerDirectoryObjectTypes());
        trackedObjectTypes.addAll(getSecurityContentObjectTypes());
        return trackedObjectTypes;
    }

    /**
     * Main CPI artifacts plus PACKAGE, without local resources or documents; both synchronization
     * filter lists share it, so the two stay aligned.
     */
    private static List<TrackedObjectType> getCloudIntegrationObjectTypesForFilteringDuringSynchronizationIncludingPackage() {
        return Arrays.asList(PACKAGE, CPI_IFLOW, SCRIPT_COLLECTION, CPI_MESSAGE_MAPPING, CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES,
            VALUE_MAPPING
        );
    }

    /**
     * PACKAGE first, then the eight main CPI types, both parameter types and the three security
     * types, 14 entries, without TPM types or ALTERNATIVE_PARTNER.
     */
    public static List<TrackedObjectType> getCpiObjectTypesHavingFingerprint() {
        List<TrackedObjectType> trackedObjectTypes = new ArrayList<>();
        trackedObjectTypes.add(PACKAGE);
        trackedObjectTypes.addAll(getCpiMainObjectTypes());
        trackedObjectTypes.addAll(getPartnerDirectoryParameterObjectTypes());
        trackedObjectTypes.addAll(getSecurityContentObjectTypes());
        return trackedObjectTypes;
    }

    /**
     * This and the following sets come from SetUtils.hashSet, so their iteration order is
     * unspecified; they suit membership tests, not ordering.
     */
    public static Set<TrackedObjectType> getCpiObjectWithArchiveTypes() {
        return SetUtils.hashSet(
            CPI_IFLOW, SCRIPT_COLLECTION, CPI_MESSAGE_MAPPING, CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES, VALUE_MAPPING
        );
    }

    /**
     * The archive set above minus CPI_IMPORTED_ARCHIVES.
     */
    public static Set<TrackedObjectType> getCpiObjectTypesWhichCanBeUsedInGitRepository() {
        return SetUtils.hashSet(
            CPI_IFLOW, SCRIPT_COLLECTION, CPI_MESSAGE_MAPPING, CPI_FUNCTION_LIBRARIES, VALUE_MAPPING
        );
    }

    /**
     * Same six members as getCpiObjectWithArchiveTypes in a different listing order, which a hash
     * set ignores; isCpiRuntimeArtifactObject tests against this set.
     */
    public static Set<TrackedObjectType> getCpiRuntimeArtifactTypes() {
        return SetUtils.hashSet(
            CPI_IFLOW, SCRIPT_COLLECTION, CPI_MESSAGE_MAPPING, VALUE_MAPPING, CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES
        );
    }

    public static Set<TrackedObjectType> getCpiObjectTypesHavingLocalResources() {
        return SetUtils.hashSet(
            CPI_IFLOW, SCRIPT_COLLECTION, CPI_MESSAGE_MAPPING, CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES
        );
    }

    /**
     * CPI_MESSAGE_MAPPING and CPI_FUNCTION_LIBRARIES appear both here and in
     * getCpiExternalResourcesTypes, so a type can be both the referring and the referenced side.
     */
    public static Set<TrackedObjectType> getCpiObjectTypesHavingExternalResources() {
        return SetUtils.hashSet(
            CPI_IFLOW, CPI_MESSAGE_MAPPING, CPI_FUNCTION_LIBRARIES
        );
    }

    public static Set<TrackedObjectType> getCpiExternalResourcesTypes() {
        return SetUtils.hashSet(
            SCRIPT_COLLECTION, CPI_MESSAGE_MAPPING, CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES
        );
    }

    /**
     * An arrow-form switch statement: a platform without a case adds nothing and gives an empty
     * set, and a null platform throws NullPointerException. PRO contributes only Integration
     * Directory types, not the ESR types that tagging rules also allow.
     */
    public static Set<TrackedObjectType> getObjectTypesSupportedForNamingConventionRules(Platform platform) {
        Set<TrackedObjectType> availableTypesForPlatform = new HashSet<>();
        switch (platform) {
            case PRO -> availableTypesForPlatform.addAll(getIntegrationDirectoryObjectTypes());
            case CPI -> availableTypesForPlatform.addAll(getCpiObjectTypes());
            case API_MANAGEMENT -> availableTypesForPlatform.addAll(getApiManagementObjectTypes());
            case API_HUB -> availableTypesForPlatform.addAll(getApiHubObjectTypes());
        }
        return availableTypesForPlatform;
    }

    public static List<TrackedObjectType> getObjectTypesForTaggingRulesWithInternalPayload() {
        return Arrays.asList(FUNCTION_LIBRARY, MESSAGE_MAPPING, MAPPING_TEMPLATE);
    }

    /**
     * API_HUB has no case here and gets an empty set; CPI contributes the four tagging main types
     * plus the parameters and security content, but no TPM types.
     */
    public static Set<TrackedObjectType> getSupportedObjectTypesForTaggingRules(Platform platform) {
        Set<TrackedObjectType> availableTypesForPlatform = new HashSet<>();
        switch (platform) {
            case PRO -> {
                availableTypesForPlatform.addAll(getIntegrationDirectoryObjectTypes());
                availableTypesForPlatform.addAll(getESRObjectTypes());
            }
            case CPI -> {
                availableTypesForPlatform.addAll(getCpiMainObjectTypesForTaggingRules());
                availableTypesForPlatform.addAll(getPartnerDirectoryParameterObjectTypes());
                availableTypesForPlatform.addAll(getSecurityContentObjectTypes());
            }
            case API_MANAGEMENT -> availableTypesForPlatform.addAll(getApiManagementObjectTypes());
        }
        return availableTypesForPlatform;
    }

    /**
     * Matches the four reference strings exactly and case-sensitively, so callers can test here
     * before determineCpiExternalResourcesTypeByCpiReferenceType, which throws for any other
     * value; null returns false since a HashSet accepts a null lookup.
     */
    public static boolean supportsCpiReferenceType(String cpiReferenceType) {
        return SUPPORTED_CPI_REFERENCE_TYPES.contains(cpiReferenceType);
    }

    /**
     * Accepts exactly the four strings held in SUPPORTED_CPI_REFERENCE_TYPES, for example
     * "ScriptCollection" gives SCRIPT_COLLECTION; other strings throw IllegalArgumentException and
     * null throws NullPointerException from the string switch.
     */
    public static TrackedObjectType determineCpiExternalResourcesTypeByCpiReferenceType(String cpiReferenceType) {
        return switch (cpiReferenceType) {
            case "MessageMapping" -> CPI_MESSAGE_MAPPING;
            case "ScriptCollection" -> SCRIPT_COLLECTION;
            case "FunctionLibraries" -> CPI_FUNCTION_LIBRARIES;
            case "ImportedArchives" -> CPI_IMPORTED_ARCHIVES;
            default -> throw new IllegalArgumentException("Unexpected external CPI reference type " + cpiReferenceType);
        };
    }

    public static Set<TrackedObjectType> getTypesWithNonCompressedPayload() {
        return SetUtils.hashSet(
            URL_DOCUMENT, SCRIPT_COLLECTION, CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES
        );
    }

    public static List<TrackedObjectType> getApiHubMainObjectTypes() {
        return Arrays.asList(ODATA_API, ODATAV4_API, REST_API, SOAP_API);
    }

    /**
     * Nine types resolving to API_MANAGEMENT; the main and resource lists below split them three
     * and six with no overlap.
     */
    public static List<TrackedObjectType> getApiManagementObjectTypes() {
        return Arrays.asList(
            API_PROXY,
            API_DOCUMENTATION,
            API_FILE_RESOURCE,
            API_POLICY,
            API_PROXY_ENDPOINT,
            API_RESOURCE,
            API_TARGET_ENDPOINT,
            ENCRYPTED_KEY_VALUE_MAP,
            KEY_VALUE_MAP
        );
    }

    public static List<TrackedObjectType> getApiManagementMainObjectTypes() {
        return Arrays.asList(API_PROXY, ENCRYPTED_KEY_VALUE_MAP, KEY_VALUE_MAP);
    }

    public static List<TrackedObjectType> getApiManagementResourceObjectTypes() {
        return Arrays.asList(
            API_DOCUMENTATION,
            API_FILE_RESOURCE,
            API_POLICY,
            API_PROXY_ENDPOINT,
            API_RESOURCE,
            API_TARGET_ENDPOINT
        );
    }

    /**
     * Ten types resolving to IRT_REGISTRY; SWC_MAPPING is reached only through this full list,
     * never through the platform-specific one.
     */
    public static List<TrackedObjectType> getIrtRegistryObjectTypes() {
        return Arrays.asList(
            CPI_TRANSPORT_CONFIGURATION, PRO_TRANSPORT_CONFIGURATION, SHARED_MAPPING, SHARED_SCRIPT,
            SHARED_ARCHIVE, SHARED_SCHEMA, CPI_IFLOW_DISTRIBUTION_CONFIG, CTS_TRANSPORT, API_MANAGEMENT_TRANSPORT_CONFIGURATION,
            SWC_MAPPING
        );
    }

    /**
     * Starts from 3 API Management, 21 CPI, 13 Integration Directory and 20 ESR types, 57 entries,
     * then removeAll drops every occurrence of the transport types. Four of them are present, so
     * 53 remain; CTS_TRANSPORT was never added, so removing it changes nothing.
     */
    public static List<TrackedObjectType> getAllowedForTransport() {
        List<TrackedObjectType> allowedForTransport = new ArrayList<>(getApiManagementTypesAllowedForTransport());
        allowedForTransport.addAll(getCpiTypesAllowedForTransport());
        allowedForTransport.addAll(getIntegrationDirectoryObjectTypes());
        allowedForTransport.addAll(getESRObjectTypes());
        allowedForTransport.removeAll(getTransportObjectTypes());
        return allowedForTransport;
    }

    /**
     * Twelve types mixing Integration Directory types, CPI_IFLOW and the three API Management main
     * types; PRO_IFLOW and the two determination types are not included.
     */
    public static List<TrackedObjectType> getAllowedForTransportConfiguration() {
        return Arrays.asList(
            PARTY,
            COMPONENT,
            SYSTEM,
            CHANNEL,
            ICO,
            SENDER_AGREEMENT,
            RECEIVER_AGREEMENT,
            SCENARIO,
            CPI_IFLOW,
            ENCRYPTED_KEY_VALUE_MAP,
            KEY_VALUE_MAP,
            API_PROXY
        );
    }

    /**
     * With the flag set, the three security types move to the front; otherwise the 21-entry list
     * comes back unchanged. For example true yields USER_CREDENTIALS, OAUTH2_CLIENT_CREDENTIALS,
     * SECURE_PARAMETER, PACKAGE, CPI_IFLOW and so on, still 21 entries.
     */
    public static List<TrackedObjectType> getCpiTypesAllowedForTransport(boolean prioritizeCredentials) {
        return prioritizeCredentials ? prioritizeSecurityContentInOrder(getCpiTypesAllowedForTransport()) : getCpiTypesAllowedForTransport();
    }

    /**
     * Applies the same reordering to the 11-entry list that has neither TPM types nor PACKAGE.
     */
    public static List<TrackedObjectType> getCpiTypesAllowedForTransportExcludingTpmObjectsAndPackage(boolean prioritizeCredentials) {
        return prioritizeCredentials
            ? prioritizeSecurityContentInOrder(getCpiTypesAllowedForTransportExcludingTpmObjectsAndPackage())
            : getCpiTypesAllowedForTransportExcludingTpmObjectsAndPackage();
    }

    /**
     * Builds a new list with the security types first in their fixed order, then each base type
     * that is not a security type in its base order. The three are prepended whether or not the
     * base holds them, so a base without them would grow by three; both callers pass bases that
     * hold all three. EnumSet.copyOf needs a non-empty source, which the fixed security list
     * provides.
     */
    private static List<TrackedObjectType> prioritizeSecurityContentInOrder(List<TrackedObjectType> baseTypes) {
        List<TrackedObjectType> securityContent = getSecurityContentObjectTypes();
        Set<TrackedObjectType> securitySet = EnumSet.copyOf(securityContent);

        // The capacity covers the case where none of the base types is a security type.
        List<TrackedObjectType> result = new ArrayList<>(baseTypes.size() + securityContent.size());
        result.addAll(securityContent);

        for (TrackedObjectType type : baseTypes) {
            if (!securitySet.contains(type)) {
                result.add(type);
            }
        }
        return result;
    }

    /**
     * Twenty-one types in the order the unprioritized overloads return; getAllowedForTransport and
     * getObjectTypesThatSupportMapping include all of them.
     */
    public static List<TrackedObjectType> getCpiTypesAllowedForTransport() {
        return Arrays.asList(
            PACKAGE,
            CPI_IFLOW,
            VALUE_MAPPING,
            SCRIPT_COLLECTION,
            CPI_MESSAGE_MAPPING,
            CPI_FUNCTION_LIBRARIES,
            CPI_IMPORTED_ARCHIVES,
            BINARY_PARAMETER,
            STRING_PARAMETER,
            USER_CREDENTIALS,
            OAUTH2_CLIENT_CREDENTIALS,
            SECURE_PARAMETER,
            CLOUD_AGREEMENT_TEMPLATE,
            CLOUD_AGREEMENT,
            CLOUD_B2B_SCENARIO,
            CLOUD_TRADING_PARTNER,
            CLOUD_COMMUNICATION_PARTNER,
            CLOUD_COMPANY_PROFILE,
            CLOUD_SUBSIDIARY,
            CLOUD_MIG,
            CLOUD_MAG
        );
    }

    public static List<TrackedObjectType> getCpiTypesAllowedForTransportExcludingTpmObjectsAndPackage() {
        return Arrays.asList(
            CPI_IFLOW,
            VALUE_MAPPING,
            SCRIPT_COLLECTION,
            CPI_MESSAGE_MAPPING,
            CPI_FUNCTION_LIBRARIES,
            CPI_IMPORTED_ARCHIVES,
            BINARY_PARAMETER,
            STRING_PARAMETER,
            USER_CREDENTIALS,
            OAUTH2_CLIENT_CREDENTIALS,
            SECURE_PARAMETER
        );
    }

    /**
     * remove(PACKAGE) resolves to remove(Object) and deletes the first occurrence, then add
     * appends it, so the 21 entries keep their order with PACKAGE moved from first to last.
     */
    public static List<TrackedObjectType> getCpiTypesAllowedForTransportWithPackageLast() {
        List<TrackedObjectType> trackedObjectTypes = new ArrayList<>(getCpiTypesAllowedForTransport());
        trackedObjectTypes.remove(PACKAGE);
        trackedObjectTypes.add(PACKAGE);
        return trackedObjectTypes;
    }

    public static List<TrackedObjectType> getCpiCloudIntegrationTypesAllowedForTransport() {
        return Arrays.asList(
            PACKAGE,
            CPI_IFLOW,
            VALUE_MAPPING,
            SCRIPT_COLLECTION,
            CPI_MESSAGE_MAPPING,
            CPI_FUNCTION_LIBRARIES,
            CPI_IMPORTED_ARCHIVES
        );
    }

    /**
     * Returns an empty immutable list, so the removeAll in getObjectTypesThatSupportMapping
     * removes nothing; types listed here would drop out of that list and so out of
     * isAvailableInLandscapeOverview.
     */
    public static List<TrackedObjectType> getCpiTypesThatDontSupportMapping() {
        return Collections.emptyList();
    }

    /**
     * The same three types, in the same order, as getApiManagementMainObjectTypes.
     */
    public static List<TrackedObjectType> getApiManagementTypesAllowedForTransport() {
        return Arrays.asList(
            API_PROXY,
            ENCRYPTED_KEY_VALUE_MAP,
            KEY_VALUE_MAP
        );
    }

    /**
     * Five transport types; getFileTransportObjectTypes is this list without CTS_TRANSPORT, and
     * the parent and child lists below split it three and two.
     */
    public static List<TrackedObjectType> getTransportObjectTypes() {
        return Arrays.asList(CTS_TRANSPORT, ID_FILE_TRANSPORT, ESR_FILE_TRANSPORT, ID_CTS_CHILD_TRANSPORT, ESR_CTS_CHILD_TRANSPORT);
    }

    public static List<TrackedObjectType> getFileTransportObjectTypes() {
        return Arrays.asList(ID_FILE_TRANSPORT, ESR_FILE_TRANSPORT, ID_CTS_CHILD_TRANSPORT, ESR_CTS_CHILD_TRANSPORT);
    }

    public static List<TrackedObjectType> getParentTransportObjectTypes() {
        return Arrays.asList(CTS_TRANSPORT, ID_FILE_TRANSPORT, ESR_FILE_TRANSPORT);
    }

    public static List<TrackedObjectType> getChildTransportObjectTypes() {
        return Arrays.asList(ID_CTS_CHILD_TRANSPORT, ESR_CTS_CHILD_TRANSPORT);
    }

    public static List<TrackedObjectType> getEsrTransportObjectTypes() {
        return Arrays.asList(ESR_FILE_TRANSPORT, ESR_CTS_CHILD_TRANSPORT);
    }

    /**
     * The same combination as the PRO branch of getObjectTypesByAgentForSynchronization, 13 plus
     * 20 types in a mutable list.
     */
    public static List<TrackedObjectType> getPiObjectTypesForSynchronization() {
        List<TrackedObjectType> objectTypes = new ArrayList<>();
        objectTypes.addAll(getIntegrationDirectoryObjectTypes());
        objectTypes.addAll(getESRObjectTypes());
        return objectTypes;
    }

    /**
     * Picks groups by the agent's platform into a new mutable list; for CPI the nine cloud TPM
     * types are appended only when isIntegrationSuite is true, giving 23 types without them and 32
     * with them. The default branch throws for platforms without a case, and a null agent or
     * platform throws NullPointerException.
     */
    public static List<TrackedObjectType> getObjectTypesByAgentForSynchronization(Agent agent) {
        List<TrackedObjectType> objectTypes = new ArrayList<>();
        Platform agentPlatform = agent.getPlatform();
        switch (agentPlatform) {
            case PRO -> {
                objectTypes.addAll(getIntegrationDirectoryObjectTypes());
                objectTypes.addAll(getESRObjectTypes());
            }
            case CPI -> {
                objectTypes.addAll(getCpiObjectTypes());
                objectTypes.addAll(getPartnerDirectoryObjectTypes());
                objectTypes.addAll(getSecurityContentObjectTypes());
                if (agent.isIntegrationSuite()) {
                    objectTypes.addAll(getCloudTpmObjectTypes());
                }
            }
            case API_MANAGEMENT -> objectTypes.addAll(getApiManagementObjectTypes());
            case API_HUB -> objectTypes.addAll(getApiHubObjectTypes());
            default -> throw new IllegalArgumentException("Unexpected agent platform: " + agentPlatform.name());
        }
        return objectTypes;
    }

    /**
     * Only five values convert; IFLOW maps to CPI_IFLOW rather than PRO_IFLOW, and every other
     * value throws IllegalArgumentException naming it.
     */
    public static TrackedObjectType getObjectTypeByIntegrationObjectType(IntegrationObjectType integrationObjectType) {
        return switch (integrationObjectType) {
            case ICO -> ICO;
            case SENDER_AGREEMENT -> SENDER_AGREEMENT;
            case RECEIVER_AGREEMENT -> RECEIVER_AGREEMENT;
            case RECEIVER_DETERMINATION -> RECEIVER_DETERMINATION;
            case IFLOW -> CPI_IFLOW;
            default -> throw new IllegalArgumentException(
                String.format("IntegrationObjectType %s can't be converted to TrackedObjectType", integrationObjectType)
            );
        };
    }

    /**
     * Index-aligned with getChildObjectTypes and with the pairs in the static block: position i
     * here is the parent of position i there.
     */
    public static List<TrackedObjectType> getParentObjectTypes() {
        return Arrays.asList(EXTERNAL_DEFINITION, SERVICE_INTERFACE, IMPORTED_ARCHIVE, FUNCTION_MODULE);
    }

    public static List<TrackedObjectType> getChildObjectTypes() {
        return Arrays.asList(EXTERNAL_MESSAGE, OPERATION, ARCHIVE_PROGRAM, RFC_MESSAGE);
    }

    /**
     * Eight Integration Directory types, the 21 CPI transport types, PD_PARTNER and the three API
     * Management transport types make 33 entries; the removeAll step, fed an empty list, leaves
     * all 33.
     */
    public static List<TrackedObjectType> getObjectTypesThatSupportMapping() {
        List<TrackedObjectType> objectTypesThatSupportMapping = new ArrayList<>(Arrays.asList(
            PARTY, COMPONENT, SYSTEM, CHANNEL, ICO, SENDER_AGREEMENT, RECEIVER_AGREEMENT, SCENARIO
        ));
        objectTypesThatSupportMapping.addAll(getCpiTypesAllowedForTransport());
        objectTypesThatSupportMapping.add(PD_PARTNER);
        objectTypesThatSupportMapping.addAll(getApiManagementTypesAllowedForTransport());
        objectTypesThatSupportMapping.removeAll(getCpiTypesThatDontSupportMapping());
        return objectTypesThatSupportMapping;
    }

    /**
     * Rebuilds the 33-entry mapping list on each call and checks membership.
     */
    public static boolean isAvailableInLandscapeOverview(TrackedObjectType objectType) {
        return getObjectTypesThatSupportMapping().contains(objectType);
    }

    /**
     * Returns null for any type that is not one of the four child types, parent types included.
     */
    public static TrackedObjectType getParentTypeByChildType(TrackedObjectType childType) {
        return childTypeToParentTypeMap.get(childType);
    }

    /**
     * Returns null unless the type is one of the four parent types.
     */
    public static TrackedObjectType getChildTypeByParentType(TrackedObjectType parentType) {
        return parentTypeToChildTypeMap.get(parentType);
    }

    /**
     * Returns a new copy, so changes by callers do not reach the shared map; the LinkedHashMap
     * keeps the source HashMap's iteration order, which need not match the order of the static
     * block.
     */
    public static Map<TrackedObjectType, TrackedObjectType> getParentTypeToChildTypeMap() {
        return new LinkedHashMap<>(parentTypeToChildTypeMap);
    }

    /**
     * Thirteen types: the five API hub types, the CPI and PRO transport configurations, the five
     * transport types and SWC_MAPPING; the shared CPI resources and
     * API_MANAGEMENT_TRANSPORT_CONFIGURATION are not among them.
     */
    public static Set<TrackedObjectType> objectTypesThatDontSupportVersionsAcrossLandscapes() {
        return SetUtils.hashSet(
            SOAP_API, REST_API, ODATA_API, ODATAV4_API, API_PACKAGE,
            CPI_TRANSPORT_CONFIGURATION, PRO_TRANSPORT_CONFIGURATION,
            ID_FILE_TRANSPORT, ID_CTS_CHILD_TRANSPORT, ESR_FILE_TRANSPORT, ESR_CTS_CHILD_TRANSPORT,
            CTS_TRANSPORT, SWC_MAPPING
        );
    }

    public static List<TrackedObjectType> getMainTrackedObjectTypes() {
        return Arrays.asList(
            ICO, SENDER_AGREEMENT, RECEIVER_AGREEMENT, RECEIVER_DETERMINATION,
            PACKAGE, CPI_IFLOW, VALUE_MAPPING, SCRIPT_COLLECTION, CPI_MESSAGE_MAPPING, CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES,
            API_PROXY
        );
    }

    public static List<TrackedObjectType> getTrackedObjectTypesSupportedChangesOverview() {
        return Arrays.asList(
            PARTY,
            COMPONENT,
            SYSTEM,
            CHANNEL,
            ICO,
            SENDER_AGREEMENT,
            RECEIVER_AGREEMENT,
            SCENARIO
        );
    }

    /**
     * Three TPM types; CLOUD_COMPANY_PROFILE is absent here although it is one of the business
     * entity types below.
     */
    public static List<TrackedObjectType> getTpmObjectTypesThatCanBeCreatedFromGarravanTool() {
        return Arrays.asList(
            CLOUD_TRADING_PARTNER,
            CLOUD_COMMUNICATION_PARTNER,
            CLOUD_SUBSIDIARY
        );
    }

    public static List<TrackedObjectType> getTpmBusinessEntityObjectTypes() {
        return Arrays.asList(
            CLOUD_TRADING_PARTNER,
            CLOUD_COMMUNICATION_PARTNER,
            CLOUD_COMPANY_PROFILE,
            CLOUD_SUBSIDIARY
        );
    }

    /**
     * Tests membership in the six-member runtime artifact set.
     */
    public static boolean isCpiRuntimeArtifactObject(TrackedObjectType trackedObjectType) {
        return getCpiRuntimeArtifactTypes().contains(trackedObjectType);
    }

    public static boolean isIntegrationAdvisoryObject(TrackedObjectType trackedObjectType) {
        return getTpmIntegrationAdvisoryObjectTypes().contains(trackedObjectType);
    }

    /**
     * True for the five types in getVersionedTpmObjectTypes, false for the other four cloud TPM
     * types.
     */
    public static boolean isVersionedTpmObject(TrackedObjectType trackedObjectType) {
        return getVersionedTpmObjectTypes().contains(trackedObjectType);
    }

    public static boolean isB2bDraftTransportableObjectType(TrackedObjectType trackedObjectType) {
        return getB2bDraftTransportableObjectTypes().contains(trackedObjectType);
    }

    public static boolean isPartnerDirectoryParameter(TrackedObjectType trackedObjectType) {
        return getPartnerDirectoryParameterObjectTypes().contains(trackedObjectType);
    }

    public static boolean isSecurityContentObject(TrackedObjectType trackedObjectType) {
        return getSecurityContentObjectTypes().contains(trackedObjectType);
    }

    public static boolean isPartnerDirectoryOrSecurityContentObject(TrackedObjectType trackedObjectType) {
        return isPartnerDirectoryParameter(trackedObjectType) || isSecurityContentObject(trackedObjectType);
    }

    /**
     * True for any of the nine cloud TPM types; the PI_ TPM constants are not included.
     */
    public static boolean isTpmObject(TrackedObjectType trackedObjectType) {
        return getCloudTpmObjectTypes().contains(trackedObjectType);
    }

    /**
     * True for the four business entity types, the partner profile pair and the company profile
     * and subsidiary pair tested below.
     */
    public static boolean isInitiallyUndefinedObjectVersionPairType(TrackedObjectType trackedObjectType) {
        return getTpmBusinessEntityObjectTypes().contains(trackedObjectType);
    }

    /**
     * This pair and the company or subsidiary pair below together make up the four TPM business
     * entity types.
     */
    public static boolean isTpmPartnerProfileType(TrackedObjectType trackedObjectType) {
        return Arrays.asList(CLOUD_TRADING_PARTNER, CLOUD_COMMUNICATION_PARTNER).contains(trackedObjectType);
    }

    public static boolean isTpmCompanyOrSubsidiary(TrackedObjectType trackedObjectType) {
        return Arrays.asList(CLOUD_COMPANY_PROFILE, CLOUD_SUBSIDIARY).contains(trackedObjectType);
    }

    /**
     * Holds the four reference strings that determineCpiExternalResourcesTypeByCpiReferenceType
     * accepts, filled by the static block below during class initialization; a string added here
     * without a matching case there makes supportsCpiReferenceType return true for a value that
     * then throws.
     */
    private static final Set<String> SUPPORTED_CPI_REFERENCE_TYPES = new HashSet<>();

    static {
        SUPPORTED_CPI_REFERENCE_TYPES.add("MessageMapping");
        SUPPORTED_CPI_REFERENCE_TYPES.add("ScriptCollection");
        SUPPORTED_CPI_REFERENCE_TYPES.add("FunctionLibraries");
        SUPPORTED_CPI_REFERENCE_TYPES.add("ImportedArchives");
    }
}
