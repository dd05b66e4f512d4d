/*
 * Builds integration-flow bundle archives as byte arrays by streaming an input zip entry by entry
 * into a new zip. buildBundledModel copies a template archive, swapping in the flow model and
 * rewriting the manifest and parameters file, then appends converted resources, file-content
 * converter scripts and jar, and static resources. addResourcesAndReplaceBpmnModelIfNecessary
 * rewrites an existing bundle: it writes converted resources first and drops old entries at the
 * same paths. Both methods share a list of written paths that the helpers check and extend, so
 * each converted resource path is written once. Both methods log any failure and rethrow it as
 * ApplicationModelException.
 */
package com.garravan.irt.devops.pitocpimigration.utils;

import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.util.Java8ManifestWriter;
import com.garravan.irt.devops.pitocpimigration.config.MigrationScriptCollectionConfig;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.mapping.FileContentConverterData;
import com.garravan.irt.devops.pitocpimigration.mapping.MessageMappingConversionResult;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConversionResult;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.StaticResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers only; the Slf4j annotation supplies the log field used in both catch blocks.
 */
@Slf4j
public class BundledModelUtils {

    /**
     * Function library names are gathered up front because the manifest branch needs them while
     * template entries are still being copied. Template entries keep their names and order, and
     * everything added later follows them in the output. Any exception raised along the way is
     * logged and rethrown as ApplicationModelException.
     */
    public static byte[] buildBundledModel(
            byte[] templateArchive,
            byte[] iflowContent,
            String iflowTechnicalName,
            String iflowDisplayedName,
            MigrationOptions migrationOptions,
            Map<String, String> iflowExternalParameters,
            List<ResourceConversionResult> resourceConversionResults,
            FileContentConverterData fileContentConverterData,
            Set<String> linkedScriptCollectionNames,
            List<StaticResource> staticResources
    ) {
        Set<String> cpiFunctionLibrariesNames = getCpiFunctionLibrariesNames(resourceConversionResults);
        try (
                ByteArrayInputStream bais = new ByteArrayInputStream(templateArchive);
                ZipInputStream zipIn = new ZipInputStream(bais);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ZipOutputStream zipOut = new ZipOutputStream(baos)
        ) {
            // Entries are read in sequence, and each branch either consumes the current entry or
            // ignores it before closeEntry moves the input on.
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                // Any entry whose name ends in .iflw gets iflowContent as its body. The template's
                // bytes for it are never read and are skipped by closeEntry below.
                if (sourceFileName.endsWith(".iflw")) {
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(iflowContent);
                } else if (sourceFileName.endsWith("MANIFEST.MF")) {
                    // The Manifest constructor reads the rest of the current entry from zipIn, so
                    // no separate copy is needed. Existing attributes are kept, and the four name
                    // attributes are overwritten.
                    Manifest manifest = new Manifest(zipIn);
                    manifest.getMainAttributes().put(
                            new Attributes.Name("Bundle-SymbolicName"),
                            String.format("%s; singleton:=true", iflowTechnicalName)
                    );
                    manifest.getMainAttributes().put(new Attributes.Name("Origin-Bundle-SymbolicName"), iflowTechnicalName);
                    manifest.getMainAttributes().put(new Attributes.Name("Origin-Bundle-Name"), iflowDisplayedName);
                    manifest.getMainAttributes().put(new Attributes.Name("Bundle-Name"), iflowDisplayedName);

                    // A fresh set is passed, so any Require-Capability value in the template is
                    // replaced rather than merged. The new value depends on the profile type, the
                    // linked script collections and the function library names.
                    String requireCapabilities = buildRequireCapabilityAttributeValue(
                            new HashSet<>(),
                            migrationOptions.getProfileType(),
                            linkedScriptCollectionNames,
                            cpiFunctionLibrariesNames
                    );
                    manifest.getMainAttributes().put(new Attributes.Name("Require-Capability"), requireCapabilities);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    Java8ManifestWriter.write(manifest, zipOut);
                } else if (sourceFileName.endsWith("parameters.prop")) {
                    StringBuilder externalParametersBuilder = new StringBuilder();
                    // The template's parameters.prop content is discarded. It is replaced by one
                    // key=value line per external parameter, in the map's iteration order, and an
                    // empty map gives an empty file.
                    for (Map.Entry<String, String> entry : iflowExternalParameters.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        // Backslashes are doubled, so C:\temp is written as C:\\temp and reads
                        // back with single backslashes. Keys and other characters are written as
                        // they are, and a null value throws here.
                        String valueWithEscapedSymbols = value.replace("\\", "\\\\");
                        externalParametersBuilder.append(key).append("=").append(valueWithEscapedSymbols).append("\n");
                    }
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(externalParametersBuilder.toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    // Other entries are copied byte for byte; only the entry name is carried over
                    // to the new ZipEntry.
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(entry);
                }
                zipIn.closeEntry();
                zipOut.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }

            // resourcePaths starts empty here, so it tracks only paths added after the template
            // copy and not the template's own entries.
            List<String> resourcePaths = new ArrayList<>();
            addAllConversionResults(resourceConversionResults, resourcePaths, zipOut);

            // The converter jar is packed only when there is at least one script. A null
            // fileContentConverterData or an empty script list skips the scripts and the jar.
            if (fileContentConverterData != null && CollectionUtils.isNotEmpty(fileContentConverterData.getGroovyScriptDataList())) {
                addFileContentConvertorGroovyScripts(fileContentConverterData.getGroovyScriptDataList(), zipOut, resourcePaths);

                // The jar always goes under src/main/resources/lib/ and is not checked against
                // resourcePaths.
                String resourcePath = String.format("src/main/resources/lib/%s", fileContentConverterData.getContentConverterJarName());
                zipOut.putNextEntry(new ZipEntry(resourcePath));
                zipOut.write(fileContentConverterData.getContentConverterJar());
                zipOut.closeEntry();
            }

            // Static resources are not checked against resourcePaths either, and staticResources
            // must be non-null.
            for (StaticResource staticResource : staticResources) {
                String resourcePath = "src/main/resources/" + staticResource.getName();
                zipOut.putNextEntry(new ZipEntry(resourcePath));
                zipOut.write(staticResource.getPayload());
                zipOut.closeEntry();
            }

            // finish writes the zip central directory into baos before its bytes are taken;
            // without it the array would not be a complete archive.
            zipOut.finish();
            return baos.toByteArray();
        } catch (Exception ex) {
            log.error("Error occurred while building bundled model: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while building bundled model: " + ex.getMessage(), ex);
        }
    }

    /**
     * Writes each converted resource once and records its path in resourcePaths. Message mappings
     * are written at once, while their dependent schemas, WSDLs and Groovy scripts are pooled
     * across all mappings and written after the loop into the xsd, wsdl and script folders. The
     * pools are keyed by file name, so when two mappings carry the same name, the later one's
     * bytes win. HashMap iteration gives no fixed entry order.
     */
    private static void addAllConversionResults(List<ResourceConversionResult> resourceConversionResults, List<String> resourcePaths, ZipOutputStream zipOut) throws IOException {
        Map<String, byte[]> allDependentSchemas = new HashMap<>();
        Map<String, byte[]> allScripts = new HashMap<>();
        Map<String, byte[]> allWsdlPayloads = new HashMap<>();
        for (ResourceConversionResult resourceConversionResult : resourceConversionResults) {
            switch (resourceConversionResult.getType()) {
                case MESSAGE_MAPPING:
                    addMessageMapping(
                            (MessageMappingConversionResult) resourceConversionResult,
                            allDependentSchemas,
                            allScripts,
                            allWsdlPayloads,
                            resourcePaths,
                            zipOut
                    );
                    break;
                case JAVA_PROGRAM:
                case XSL_PROGRAM:
                case IMPORTED_ARCHIVE:
                    // Java, XSL and imported archive results share one path check; the first
                    // result for a path is kept and later ones are skipped.
                    String resourcePath = resourceConversionResult.getResourcePath();
                    if (resourcePaths.contains(resourcePath)) {
                        continue;
                    }
                    // The path is recorded before the payload check. An empty payload therefore
                    // still blocks later results at that path and, in the rebuild method, old
                    // archive entries at that path.
                    resourcePaths.add(resourcePath);
                    byte[] payload = resourceConversionResult.getPayload();
                    if (ArrayUtils.isNotEmpty(payload)) {
                        zipOut.putNextEntry(new ZipEntry(resourcePath));
                        zipOut.write(payload);
                    }
                    zipOut.closeEntry();
                    break;
                // Any other result type adds nothing to the archive.
                default:
                    break;
            }
        }

        addResources(allDependentSchemas, "src/main/resources/xsd/", zipOut, resourcePaths);
        addResources(allWsdlPayloads, "src/main/resources/wsdl/", zipOut, resourcePaths);
        addResources(allScripts, "src/main/resources/script/", zipOut, resourcePaths);
    }

    /**
     * Converted resources are written to the output first, so their paths are already in
     * resourcePaths when the old entries are scanned, and old entries at those paths are dropped.
     * This replaces resources rather than duplicating them. The model entry is replaced only when
     * newBpmnModel is non-null. The manifest is rewritten only when there are linked script
     * collections or function libraries; otherwise both entries are copied unchanged.
     */
    public static byte[] addResourcesAndReplaceBpmnModelIfNecessary(
            List<ResourceConversionResult> resourceConversionResults,
            Set<String> linkedScriptCollectionNames,
            byte[] oldBundledModel,
            String newBpmnModel
    ) {
        Set<String> cpiFunctionLibrariesNames = getCpiFunctionLibrariesNames(resourceConversionResults);

        try (
                ByteArrayInputStream bais = new ByteArrayInputStream(oldBundledModel);
                ZipInputStream zipIn = new ZipInputStream(bais);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ZipOutputStream zipOut = new ZipOutputStream(baos)
        ) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            List<String> resourcePaths = new ArrayList<>();
            // This must run before the loop, because the skip branch below depends on
            // resourcePaths already being filled.
            addAllConversionResults(resourceConversionResults, resourcePaths, zipOut);
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                if (sourceFileName.endsWith(".iflw") && newBpmnModel != null) {
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(newBpmnModel.getBytes(StandardCharsets.UTF_8));
                } else if (sourceFileName.endsWith("MANIFEST.MF") && (!linkedScriptCollectionNames.isEmpty() || !cpiFunctionLibrariesNames.isEmpty())) {
                    Manifest manifest = new Manifest(zipIn);
                    // Unlike buildBundledModel, existing capabilities are kept here. The old value
                    // is split on commas into an insertion-ordered set, so clauses keep their
                    // order and exact duplicates appear once. For example, existing "a,b" plus
                    // collection X gives "a,b,scriptcollection.X;…".
                    String existingRequireCapabilityAttributeValue = manifest.getMainAttributes().getValue("Require-Capability");

                    Set<String> requireCapabilityList = new LinkedHashSet<>();
                    if (StringUtils.isNotEmpty(existingRequireCapabilityAttributeValue)) {
                        requireCapabilityList.addAll(Arrays.asList(existingRequireCapabilityAttributeValue.split(",")));
                    }

                    String newRequireCapabilityAttributeValue = buildRequireCapabilityAttributeValue(
                            requireCapabilityList,
                            ProfileType.EMBED_OPERATION_MAPPING,
                            linkedScriptCollectionNames,
                            cpiFunctionLibrariesNames
                    );

                    manifest.getMainAttributes().putValue("Require-Capability", newRequireCapabilityAttributeValue);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));

                    Java8ManifestWriter.write(manifest, zipOut);
                } else if (resourcePaths.contains(sourceFileName)) {
                    sourceEntry = zipIn.getNextEntry();
                    continue;
                } else {
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(entry);
                }
                zipIn.closeEntry();
                zipOut.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }

            zipOut.finish();
            return baos.toByteArray();
        } catch (Exception ex) {
            log.error("Error occurred while adding resources and updating bpmn model: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while adding resources and updating bpmn model: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns the union of function library names across all message mapping results. Other result
     * types contribute nothing, and duplicate names collapse into one. Each mapping must return a
     * non-null collection because flatMap streams it.
     */
    private static Set<String> getCpiFunctionLibrariesNames(List<ResourceConversionResult> resourceConversionResults) {
        return resourceConversionResults.stream()
                .filter(conversionResult -> conversionResult instanceof  MessageMappingConversionResult)
                .map(conversionResult -> ((MessageMappingConversionResult) conversionResult).getCpiFunctionLibrariesNames())
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Adds capability clauses to requireCapabilityList in place and joins the set with commas, so
     * the set's iteration order fixes the clause order. Every clause is marked optional and as a
     * reference.
     */
    private static String buildRequireCapabilityAttributeValue(
            Set<String> requireCapabilityList,
            ProfileType profileType,
            Set<String> linkedScriptCollectionNames,
            Set<String> cpiFunctionLibrariesNames
    ) {
        // Only the local processes and B2B profiles add a requirement on the migration script
        // collection, whose name comes from MigrationScriptCollectionConfig.
        if (ProfileType.LOCAL_PROCESSES.equals(profileType) || ProfileType.B2B_SCENARIO.equals(profileType)) {
            requireCapabilityList.add(String.format(
                    "scriptcollection.%s;resolution:=optional;bundleType:String=\"ScriptCollection\";source:String=\"reference\"",
                    MigrationScriptCollectionConfig.getMigrationScriptCollectionTechnicalName()
            ));
        }

        // For example, a collection named Utils yields the clause
        // scriptcollection.Utils;resolution:=optional;bundleType:String="ScriptCollection";source:String="reference".
        for (String linkedScriptCollectionName : linkedScriptCollectionNames) {
            requireCapabilityList.add(String.format(
                    "scriptcollection.%s;resolution:=optional;bundleType:String=\"ScriptCollection\";source:String=\"reference\"",
                    linkedScriptCollectionName
            ));
        }

        for (String cpiFunctionLibrariesName : cpiFunctionLibrariesNames) {
            requireCapabilityList.add(String.format(
                    "functionlibraries.%s;resolution:=optional;bundleType:String=\"FunctionLibraries\";source:String=\"reference\"",
                    cpiFunctionLibrariesName
            ));
        }

        // An empty set gives an empty string.
        return StringUtils.join(requireCapabilityList, ",");
    }

    /**
     * Skips a mapping whose path was already written, and then ignores its schemas, WSDLs and
     * scripts as well. Otherwise it writes the payload and pools those dependent files for later.
     */
    private static void addMessageMapping(
            MessageMappingConversionResult messageMappingConversionResult,
            Map<String, byte[]> allDependentSchemas,
            Map<String, byte[]> allScripts,
            Map<String, byte[]> allWsdlPayloads,
            List<String> resourcePaths,
            ZipOutputStream zipOut
    ) throws IOException {
        String resourcePath = messageMappingConversionResult.getResourcePath();
        if (resourcePaths.contains(resourcePath)) {
            return;
        }
        zipOut.putNextEntry(new ZipEntry(resourcePath));
        zipOut.write(messageMappingConversionResult.getPayload());
        zipOut.closeEntry();

        allDependentSchemas.putAll(messageMappingConversionResult.getDependentSchemas());
        allScripts.putAll(messageMappingConversionResult.getUserDefinedFunctionsGroovyScripts());
        allWsdlPayloads.putAll(messageMappingConversionResult.getWsdlPayloads());

        // The path is recorded only after the entry has been written.
        resourcePaths.add(resourcePath);
    }

    /**
     * Each pooled file is written under folderPath plus its key, unless that path was already
     * written. For example, key Order.xsd in the xsd folder becomes
     * src/main/resources/xsd/Order.xsd.
     */
    private static void addResources(Map<String, byte[]> resourcesMap, String folderPath, ZipOutputStream zipOut, List<String> resourcePaths) throws IOException {
        for (Map.Entry<String, byte[]> entry : resourcesMap.entrySet()) {
            String resourcePath = String.format("%s%s", folderPath, entry.getKey());
            if (resourcePaths.contains(resourcePath)) {
                continue;
            }

            zipOut.putNextEntry(new ZipEntry(resourcePath));
            zipOut.write(entry.getValue());
            zipOut.closeEntry();

            resourcePaths.add(resourcePath);
        }
    }

    /**
     * Writes non-empty converter scripts to the script folder. These run after
     * addAllConversionResults, so a script whose name matches an already written mapping script is
     * skipped and the mapping's version is kept.
     */
    private static void addFileContentConvertorGroovyScripts(List<FileContentConverterData.GroovyScriptData> groovyScriptDataList, ZipOutputStream zipOut, List<String> resourcePaths) throws IOException {
        for (FileContentConverterData.GroovyScriptData groovyScriptData : groovyScriptDataList) {
            byte[] payload = groovyScriptData.getGroovyScriptContent();
            if (ArrayUtils.isEmpty(payload)) {
                continue;
            }

            String resourcePath = "src/main/resources/script/" + groovyScriptData.getGroovyScriptName();
            if (resourcePaths.contains(resourcePath)) {
                continue;
            }


            zipOut.putNextEntry(new ZipEntry(resourcePath));
            zipOut.write(payload);
            zipOut.closeEntry();

            resourcePaths.add(resourcePath);
        }
    }

}
