package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.exception.ApplicationModelException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * A CPI design time object (iFlow, value mapping, package, Partner Directory parameter ...) held as
 * the bytes CPI gives for it: for artifacts and packages the bundled (zipped) model, for the other
 * objects their plain content. Modifying methods rebuild the whole archive and set bundledModel
 * only once that succeeded.
 */
@Getter
@Setter
public abstract class CpiObjectModel implements Serializable {

    protected static final String MANIFEST_FILE_NAME = "META-INF/MANIFEST.MF";

    protected static final String PROJECT_FILE_NAME = ".project";

    protected static final String METAINFO_FILE_NAME = "metainfo.prop";

    /**
     * Technical name (id) of the object in CPI.
     */
    protected String technicalName;

    protected byte[] bundledModel;

    /**
     * The tracked object the model was loaded for, when it is known.
     */
    private TrackedObject trackedObject;

    /**
     * Wraps the stored archive of a tracked object into the model of its type.
     */
    public static CpiObjectModel create(TrackedObject trackedObject, byte[] bundledModel) {
        String name = trackedObject.getName();
        CpiObjectModel cpiObjectModel = switch (trackedObject.getObjectType()) {
            case PACKAGE -> PackageModel.create(name, bundledModel);
            case CPI_IFLOW -> IFlowModel.create(name, bundledModel);
            case VALUE_MAPPING -> ValueMappingModel.create(name, bundledModel);
            case SCRIPT_COLLECTION -> ScriptCollectionModel.create(name, bundledModel);
            case CPI_MESSAGE_MAPPING -> CpiMessageMappingModel.create(name, bundledModel);
            case CPI_FUNCTION_LIBRARIES -> CpiFunctionLibrariesModel.create(name, bundledModel);
            case CPI_IMPORTED_ARCHIVES -> CpiImportedArchivesModel.create(name, bundledModel);
            case FILE_DOCUMENT -> CpiFileDocumentModel.create(name, bundledModel, trackedObject.getDeserializedAdditionalData().getFileName());
            case URL_DOCUMENT -> CpiUrlDocumentModel.create(name, bundledModel);
            case STRING_PARAMETER -> StringParameterModel.create(name, bundledModel);
            case BINARY_PARAMETER -> BinaryParameterModel.create(name, trackedObject.getDeserializedAdditionalData().getContentType(), bundledModel);
            case USER_CREDENTIALS, OAUTH2_CLIENT_CREDENTIALS, SECURE_PARAMETER -> SecurityContentObjectModel.create(name, bundledModel);
            default -> throw new ApplicationModelException(String.format("There is no CPI object model for %s", trackedObject.getObjectType()));
        };
        cpiObjectModel.setTrackedObject(trackedObject);
        return cpiObjectModel;
    }

    /**
     * The path and content of the object's main file (e.g. the BPMN model of an iFlow).
     */
    public abstract MutablePair<String, byte[]> getModelXml();

    /**
     * Extension of the main file returned by getModelXml.
     */
    public abstract String getPayloadExtension();

    /**
     * Content type of the object's content; only binary parameters have one.
     */
    public String getContentType() {
        return null;
    }

    /**
     * SHA-256 of the object's content. For an archive the entries are hashed in name order, so the
     * order of the entries and their time stamps do not change the fingerprint.
     */
    public String calculateFingerprint() {
        if (bundledModel == null) {
            return null;
        }
        if (!isArchive()) {
            return DigestUtils.sha256Hex(bundledModel);
        }
        StringBuilder entriesDigest = new StringBuilder();
        new TreeMap<>(readEntries()).forEach((name, content) ->
            entriesDigest.append(name).append(':').append(DigestUtils.sha256Hex(content)).append('\n')
        );
        return DigestUtils.sha256Hex(entriesDigest.toString());
    }

    /**
     * The contents of the archive entries with the given paths; paths that are not in the archive
     * are left out.
     */
    public Map<String, byte[]> getResources(Set<String> filenames) {
        Map<String, byte[]> resources = new LinkedHashMap<>();
        readEntries().forEach((name, content) -> {
            if (filenames.contains(name)) {
                resources.put(name, content);
            }
        });
        return resources;
    }

    /**
     * Whether bundledModel is a zip archive; the plain content objects override it.
     */
    protected boolean isArchive() {
        return true;
    }

    /**
     * All entries of the archive in their order, directories left out.
     */
    protected Map<String, byte[]> readEntries() {
        if (bundledModel == null) {
            throw new ApplicationModelException(String.format("Bundled model of %s is empty", technicalName));
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(bundledModel))) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), IOUtils.toByteArray(zipIn));
                }
            }
        } catch (IOException ex) {
            throw new ApplicationModelException(String.format("Can't read bundled model of %s", technicalName), ex);
        }
        return entries;
    }

    /**
     * Replaces the archive by one holding the given entries in the given order.
     */
    protected void writeEntries(Map<String, byte[]> entries) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ZipOutputStream zipOut = new ZipOutputStream(baos)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zipOut.putNextEntry(new ZipEntry(entry.getKey()));
                zipOut.write(entry.getValue());
                zipOut.closeEntry();
            }
            zipOut.finish();
        } catch (IOException ex) {
            throw new ApplicationModelException(String.format("Can't write bundled model of %s", technicalName), ex);
        }
        this.bundledModel = baos.toByteArray();
    }

    /**
     * The first entry whose path matches, or null.
     */
    protected MutablePair<String, byte[]> findEntry(Predicate<String> pathPredicate) {
        for (Map.Entry<String, byte[]> entry : readEntries().entrySet()) {
            if (pathPredicate.test(entry.getKey())) {
                return new MutablePair<>(entry.getKey(), entry.getValue());
            }
        }
        return null;
    }

    /**
     * Renames the object inside its archive: the bundle headers of the manifest, the project name,
     * and every text entry or entry path that carries the old id as a whole token.
     */
    protected void renameInBundle(String oldId, String newId, String newName) {
        Map<String, byte[]> renamedEntries = new LinkedHashMap<>();
        readEntries().forEach((name, content) -> {
            byte[] newContent = content;
            if (MANIFEST_FILE_NAME.equals(name)) {
                newContent = replaceManifestHeaders(new String(content, StandardCharsets.UTF_8), oldId, newId, newName).getBytes(StandardCharsets.UTF_8);
            } else if (isTextEntry(name)) {
                newContent = replaceToken(new String(content, StandardCharsets.UTF_8), oldId, newId).getBytes(StandardCharsets.UTF_8);
            }
            renamedEntries.put(renamePath(name, oldId, newId), newContent);
        });
        writeEntries(renamedEntries);
        this.technicalName = newId;
    }

    /**
     * Renames the path segments (folders, or file names without their extension) equal to the old
     * id, e.g. ".../integrationflow/Old.iflw" to ".../integrationflow/New.iflw".
     */
    private static String renamePath(String path, String oldId, String newId) {
        String[] segments = path.split("/", -1);
        for (int index = 0; index < segments.length; index++) {
            String segment = segments[index];
            if (segment.equals(oldId)) {
                segments[index] = newId;
            } else if (index == segments.length - 1 && segment.startsWith(oldId + ".")
                && segment.lastIndexOf('.') == oldId.length()) {
                segments[index] = newId + segment.substring(oldId.length());
            }
        }
        return String.join("/", segments);
    }

    /**
     * Replaces old names by new ones (whole tokens only) in the text entries of the archive.
     */
    protected void replaceTokensInTextEntries(Map<String, String> oldToNewTokens) {
        if (oldToNewTokens.isEmpty()) {
            return;
        }
        Map<String, byte[]> entries = readEntries();
        boolean changed = false;
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            if (!isTextEntry(entry.getKey())) {
                continue;
            }
            String content = new String(entry.getValue(), StandardCharsets.UTF_8);
            String newContent = content;
            for (Map.Entry<String, String> oldToNew : oldToNewTokens.entrySet()) {
                newContent = replaceToken(newContent, oldToNew.getKey(), oldToNew.getValue());
            }
            if (!newContent.equals(content)) {
                entry.setValue(newContent.getBytes(StandardCharsets.UTF_8));
                changed = true;
            }
        }
        if (changed) {
            writeEntries(entries);
        }
    }

    /**
     * Points the references to external resources (script collections, message mappings ... and
     * their packages) at the names they have in the target system.
     */
    protected void replaceReferencedResources(List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList) {
        if (referenceResourcesReplacementInfoList == null || referenceResourcesReplacementInfoList.isEmpty()) {
            return;
        }
        Map<String, String> oldToNewTokens = new LinkedHashMap<>();
        for (ReferenceResourcesReplacementInfo replacementInfo : referenceResourcesReplacementInfoList) {
            putIfChanged(oldToNewTokens, replacementInfo.getOldTechnicalName(), replacementInfo.getNewTechnicalName());
            putIfChanged(oldToNewTokens, replacementInfo.getOldPackageTechnicalName(), replacementInfo.getNewPackageTechnicalName());
        }
        replaceTokensInTextEntries(oldToNewTokens);
    }

    private static void putIfChanged(Map<String, String> oldToNewTokens, String oldToken, String newToken) {
        if (StringUtils.isNotEmpty(oldToken) && StringUtils.isNotEmpty(newToken) && !oldToken.equals(newToken)) {
            oldToNewTokens.put(oldToken, newToken);
        }
    }

    protected static boolean isTextEntry(String name) {
        String extension = StringUtils.substringAfterLast(name, ".").toLowerCase();
        return name.equals(PROJECT_FILE_NAME) || name.endsWith(MANIFEST_FILE_NAME) || Set.of(
            "iflw", "xml", "prop", "propdef", "mmap", "fl", "project", "mf", "json", "md", "xsd", "wsdl", "edmx"
        ).contains(extension);
    }

    /**
     * Replaces oldToken where it is not part of a longer name (letters, digits, '.', '_' and '-'
     * around it count as part of the name).
     */
    protected static String replaceToken(String text, String oldToken, String newToken) {
        if (StringUtils.isEmpty(text) || StringUtils.isEmpty(oldToken) || oldToken.equals(newToken)) {
            return text;
        }
        Pattern pattern = Pattern.compile("(?<![\\w.\\-])" + Pattern.quote(oldToken) + "(?![\\w\\-]|\\.\\w)");
        return pattern.matcher(text).replaceAll(Matcher.quoteReplacement(newToken));
    }

    /**
     * Edits the manifest on its logical lines (continuation lines joined) and writes it back
     * wrapped at 72 characters, as manifests are.
     */
    private static String replaceManifestHeaders(String manifest, String oldId, String newId, String newName) {
        String lineSeparator = manifest.contains("\r\n") ? "\r\n" : "\n";
        StringBuilder result = new StringBuilder();
        for (String line : manifest.replace("\r\n", "\n").replace("\n ", "").split("\n")) {
            if (line.startsWith("Bundle-SymbolicName:")) {
                String rest = StringUtils.substringAfter(line, ":").trim();
                String directives = rest.contains(";") ? rest.substring(rest.indexOf(';')) : "";
                line = "Bundle-SymbolicName: " + newId + directives;
            } else if (line.startsWith("Bundle-Name:") && StringUtils.isNotBlank(newName)) {
                line = "Bundle-Name: " + newName;
            } else {
                line = replaceToken(line, oldId, newId);
            }
            if (line.isEmpty()) {
                continue;
            }
            result.append(line, 0, Math.min(72, line.length())).append(lineSeparator);
            for (int index = 72; index < line.length(); index += 71) {
                result.append(' ').append(line, index, Math.min(index + 71, line.length())).append(lineSeparator);
            }
        }
        return result.append(lineSeparator).toString();
    }
}
