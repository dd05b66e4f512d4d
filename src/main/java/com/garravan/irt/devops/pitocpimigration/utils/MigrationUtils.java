/*
 * Static helpers that turn pipe-separated repository object names and directory DTOs into the IDs,
 * file names and sender names used during migration. Many methods split a name of the form
 * name|namespace|... on "|" and pick a part by position, so they assume the expected number of
 * parts and fail with an index exception when it is short. The helpers feed each other: sender
 * names go through normalizeName, qualified sender names feed the chain name builders, and the
 * file-name builders reuse extractClassName and getArchiveProgramName. No state is kept between
 * calls.
 */
package com.garravan.irt.devops.pitocpimigration.utils;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.PrefixNamespaceMapping;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.util.xml.XmlJdom2Utils;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

public class MigrationUtils {

    /**
     * Returned by buildSenderName instead of a built name when the sender component is "*".
     */
    public static final String WILDCARD_SENDER_NAME = "Wildcard";

    public static DesignObjectID buildDesignObjectId(TrackedObject operationMappingTrackedObject) {
        return buildDesignObjectId(operationMappingTrackedObject.getName());
    }

    /**
     * Expects at least three "|" parts: name, namespace and a software component version GUID,
     * which normalizeUuid dashes. StringUtils.split drops empty parts, so an empty namespace
     * shifts the later parts left.
     */
    public static DesignObjectID buildDesignObjectId(String operationMappingName) {
        String[] nameSplit = StringUtils.split(operationMappingName, "|");
        return DesignObjectID.builder()
            .name(nameSplit[0])
            .namespace(nameSplit[1])
            .softwareComponentVersionID(normalizeUuid(nameSplit[2]))
            .build();
    }

    /**
     * The name is the interface name and the operation joined by a dot, e.g. "SI_Order" and
     * "create" give "SI_Order.create". The software component version comes from the inbound
     * processing's sender interface, not from the configuration ID.
     */
    public static DesignObjectID buildOperationIdWithSpecificOperationName(IntegratedConfiguration750 integratedConfiguration, String operation) {
        return DesignObjectID.builder()
            .name(String.format(
                "%s.%s",
                integratedConfiguration.getIntegratedConfigurationID().getInterfaceName(),
                operation
            ))
            .namespace(integratedConfiguration.getIntegratedConfigurationID().getInterfaceNamespace())
            .softwareComponentVersionID(integratedConfiguration.getInboundProcessing().getSenderInterfaceSoftwareComponentVersion())
            .build();
    }

    /**
     * Same as the operation-specific variant, but the name is the bare interface name.
     */
    public static DesignObjectID buildOperationIdWithoutSpecificOperationName(IntegratedConfiguration750 integratedConfiguration) {
        return DesignObjectID.builder()
            .name(integratedConfiguration.getIntegratedConfigurationID().getInterfaceName())
            .namespace(integratedConfiguration.getIntegratedConfigurationID().getInterfaceNamespace())
            .softwareComponentVersionID(integratedConfiguration.getInboundProcessing().getSenderInterfaceSoftwareComponentVersion())
            .build();
    }

    /**
     * Builds the "|"-joined key from the four values. When an operation mapping is given, the key
     * gets an "(OM: ...)" suffix carrying the mapping name from TrackedObject, so the same
     * receiver paired with different mappings yields separate keys.
     */
    public static String buildPiReceiverInfo(String interfaceName,
                                             String interfaceNamespace,
                                             String receiverPartyId, String receiverComponentId, DesignObjectID operationMapping) {
        String piReceiverInfo = buildPiReceiverInfo(interfaceName, interfaceNamespace, receiverPartyId, receiverComponentId);
        if (operationMapping == null) {
            return piReceiverInfo;
        }
        String operationMappingFullName = TrackedObject.extractNameAndTrimDashesInGuid(operationMapping);
        return enrichKeyWithOperationMappingName(piReceiverInfo, operationMappingFullName);
    }

    public static String enrichKeyWithOperationMappingName(String piReceiverInfo, String operationMappingFullName) {
        return String.format("%s (OM: %s)", piReceiverInfo, operationMappingFullName);
    }

    private static String buildPiReceiverInfo(String interfaceName, String interfaceNamespace, String receiverPartyId, String receiverComponentId) {
        // StringUtils.joinWith writes null values as empty strings, so a null party gives
        // "I|ns||C".
        return StringUtils.joinWith("|", interfaceName, interfaceNamespace, receiverPartyId, receiverComponentId);
    }

    /**
     * The archive program is the fourth "|" part. Fewer than four non-empty parts throw
     * ArrayIndexOutOfBoundsException.
     */
    public static String getArchiveProgramName(String trackedObjectName) {
        String[] nameParts = StringUtils.split(trackedObjectName, "|");
        return nameParts[3];
    }

    public static String getArchiveProgramNameWithoutSubFolders(String trackedObjectName) {
        // Every "/" in the program path becomes "_", e.g. "com/x/Map" becomes "com_x_Map", giving
        // a flat file name.
        return getArchiveProgramName(trackedObjectName).replace("/", "_");
    }

    public static String extractClassName(String fullName) {
        if (StringUtils.isEmpty(fullName)) return "";

        // Only names whose third "|" part is exactly "class" are accepted. Null or empty names
        // have already returned "" above.
        if (!extractMappingProgramType(fullName).equals("class")) {
            throw new IllegalArgumentException("Input name not a java mapping");
        }

        // The name is split into at most three "|" parts so the third starts with the "class"
        // marker, and the part after the next "|" is taken as the
        // slash-separated class path whose last segment is returned.
        String[] nameParts = fullName.split("\\|", 3);
        String[] classNamePart = nameParts[2].split("\\|");
        // For example, "n|ns|class|com/x/Y" leaves "class|com/x/Y" as the third part, so the class
        // path "com/x/Y" yields "Y". If nothing follows "class", the result is "".
        if (classNamePart.length >= 2) {
            String[] packageNameParts = classNamePart[1].split("\\/");
            return packageNameParts[packageNameParts.length - 1];
        }
        return "";
    }

    public static String extractMappingProgramType(String name) {
        // String.split keeps empty middle parts, unlike the StringUtils-based splitters, so
        // "a||class" still returns "class".
        if (StringUtils.isEmpty(name)) return "";
        String[] nameParts = name.split("\\|");
        if (nameParts.length >= 3) {
            return nameParts[2];
        }

        return "";
    }

    /**
     * Produces swc/namespace/name.extension. The first two segments pass through
     * FileNameFormatter; the name is used as is.
     */
    public static String buildScriptFullName(ESRObject esrObject, String extension) {
        return String.format(
            "%s/%s/%s.%s",
            FileNameFormatter.formatStringForFileName(esrObject.getSwcName()),
            FileNameFormatter.formatStringForFileName(esrObject.getNamespace()),
            esrObject.getName(),
            extension
        );
    }

    public static String buildGroovyFileNameFromArchiveProgramName(String archiveProgramName) {
        // The class name comes from extractClassName, so the same "class" marker rule and
        // exception apply here.
        return String.format("%s.groovy", extractClassName(archiveProgramName));
    }

    public static String getScriptNameFromFullScriptName(String fullScriptName) {
        String[] nameParts = StringUtils.split(fullScriptName, "/");
        // An empty input yields no parts and is returned unchanged. Otherwise the last "/" segment
        // is returned, e.g. "swc/ns/Script.groovy" gives "Script.groovy".
        if (nameParts.length < 1) {
            return fullScriptName;
        }
        return nameParts[nameParts.length - 1];
    }

    public static String buildJarNameFromImportedArchiveName(String importedArchiveName) {
        // Uses the first "|" part, e.g. "lib|ns|guid" gives "lib.jar".
        return String.format("%s.jar", StringUtils.split(importedArchiveName, "|")[0]);
    }

    public static String buildXslFileNameFromArchiveProgramName(String archiveProgramName) {
        return String.format("%s.xsl", getArchiveProgramName(archiveProgramName));
    }

    public static String buildXslFileNameWithoutSubFolders(String archiveProgramName) {
        return String.format("%s.xsl", getArchiveProgramNameWithoutSubFolders(archiveProgramName));
    }

    public static String buildCPIFlowComponentName(String name) {
        return normalizeName(name);
    }

    public static String normalizeName(String string) {
        // A leading "|" is only cut off and the rest is kept. Otherwise every "|" becomes "_",
        // e.g. "P|C" gives "P_C".
        return string.startsWith("|") ? string.substring(1) : string.replace("|", "_");
    }

    public static String buildSenderName(String senderPartyId, String senderComponentId) {
        // A wildcard component short-circuits to the fixed wildcard name whatever the party is. A
        // wildcard party is replaced by an empty party before the ID's string form is normalized.
        if ("*".equals(senderComponentId)) {
            return WILDCARD_SENDER_NAME;
        }
        String senderParty = "*".equals(senderPartyId) ? "" : senderPartyId;
        return normalizeName(CommunicationComponentID.builder()
            .partyID(senderParty)
            .componentID(senderComponentId)
            .build()
            .toString());
    }

    public static String buildSenderQualifier(MessageHeaderID senderAgreementHeader) {
        String receiverComponentId = senderAgreementHeader.getReceiverComponentID();
        // Returns no qualifier (null) when the receiver component is blank or "*". Otherwise the
        // receiver party and component are turned into a name by buildSenderName.
        if (StringUtils.isBlank(receiverComponentId) || "*".equals(receiverComponentId)) {
            return null;
        }
        return buildSenderName(senderAgreementHeader.getReceiverPartyID(), receiverComponentId);
    }

    public static String buildQualifiedSenderName(String senderName, String senderQualifier) {
        // A blank qualifier leaves the sender name alone; otherwise "S" and "Q" give "S_Q".
        return StringUtils.isBlank(senderQualifier) ? senderName : senderName + "_" + senderQualifier;
    }

    public static String buildChainSenderName(String iflowSenderName, String senderQualifier, String requestSenderName) {
        // The iflow sender name is used unless it is blank, in which case the request sender name
        // is qualified instead.
        return buildQualifiedSenderName(StringUtils.defaultIfBlank(iflowSenderName, requestSenderName), senderQualifier);
    }

    public static String buildIflowChainTechnicalName(String iflowTechnicalNamePrefix, String qualifiedSenderName, String senderInterface) {
        return String.format("%s_%s_%s_chain", iflowTechnicalNamePrefix, qualifiedSenderName, senderInterface);
    }

    public static String buildIflowChainDisplayedName(String iflowDisplayedNamePrefix, String qualifiedSenderName, String senderInterface) {
        return String.format("%s %s %s chain", iflowDisplayedNamePrefix, qualifiedSenderName, senderInterface);
    }

    /**
     * Case-insensitive. Returns the first-seen spelling of each name that occurs again, once each,
     * in the order of its first repeat; blank names are ignored. E.g. ["A","b","a","A"] gives
     * ["A"].
     */
    public static List<String> findDuplicateNames(Collection<String> names) {
        Map<String, String> lowerCaseNameToFirstName = new LinkedHashMap<>();
        Set<String> duplicateNames = new LinkedHashSet<>();
        for (String name : names) {
            if (StringUtils.isBlank(name)) {
                continue;
            }
            // putIfAbsent returns the earlier spelling when the lowercase key already exists, and
            // null for a new one.
            String firstName = lowerCaseNameToFirstName.putIfAbsent(name.toLowerCase(), name);
            if (firstName != null) {
                duplicateNames.add(firstName);
            }
        }
        return new ArrayList<>(duplicateNames);
    }

    public static String extractFunctionLibraryName(String name) {
        String[] nameParts = name.split("\\|");
        return nameParts[0];
    }

    public static String getFirstPartOfString(String string) {
        String[] stringParts = StringUtils.split(string, "|");
        // StringUtils.split returns null for null input and an empty array for empty or all-"|"
        // input. Both cases return the input itself.
        if (stringParts == null || stringParts.length == 0) {
            return string;
        }
        return stringParts[0];
    }

    public static String buildGroovyScriptName(ESRObject functionLibraryEsrObject) {
        // Uses the same parts as buildScriptFullName, but joined by "_" and with no extension.
        return String.format(
            "%s_%s_%s",
            FileNameFormatter.formatStringForFileName(functionLibraryEsrObject.getSwcName()),
            FileNameFormatter.formatStringForFileName(functionLibraryEsrObject.getNamespace()),
            functionLibraryEsrObject.getName()
        );
    }

    public static String buildContentConverterGroovyScriptName(CommunicationChannelID communicationChannelID) {
        return String.format(
            "%s-content-converter.groovy",
            FileNameFormatter.formatStringForFileName(communicationChannelID.toString())
        );
    }

    /**
     * Parses the payload as XML, takes the blob element in any namespace, and Base64-decodes the
     * text after the "!jar!" marker. A missing blob throws IllegalArgumentException; text without
     * the marker throws ArrayIndexOutOfBoundsException at the split.
     */
    public static byte[] decodeJarContent(byte[] payload) throws IOException, JDOMException {
        Document document = XmlJdom2Utils.getDocument(payload);
        Element blobElement = XmlJdom2Utils
            .getSingleElementByXPath(document, "//*[local-name()='blob']")
            .orElseThrow(() -> new IllegalArgumentException("Payload doesn't have blob element"));

        // When the marker occurs more than once, index 1 is only the text between the first and
        // second markers.
        String blobData = blobElement.getText().split("!jar!")[1];

        return Base64.getDecoder().decode(blobData);
    }

    public static String normalizeUuid(String uuid) {
        // Dashes the first run of at least 21 hex digits as 8-4-4-4-rest, so 32 hex digits become
        // the 8-4-4-4-12 form. An already dashed GUID has no such run and is returned unchanged.
        return uuid.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)", "$1-$2-$3-$4-$5");
    }

    public static String normalizeModuleName(String moduleName) {
        // Removes every occurrence, not just a leading one.
        return moduleName.replace("localejbs/", "");
    }

    public static String getPrefixFromPrefixNamespaceMapping(PrefixNamespaceMapping prefixNamespaceMapping) {
        String prefix = prefixNamespaceMapping.getPrefix();
        // Only the prefix "ns" is replaced, by "nsx". Other values, including null, pass through.
        if ("ns".equals(prefix)) {
            prefix = "nsx";
        }

        return prefix;
    }
}
