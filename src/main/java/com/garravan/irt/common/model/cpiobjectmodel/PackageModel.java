package com.garravan.irt.common.model.cpiobjectmodel;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * An integration package held as the archive CPI exports for it: resources.cnt (the package
 * description and its artifacts) and contentmetadata.md, both Base64 encoded.
 */
public class PackageModel extends CpiObjectModel {

    private static final String RESOURCES_FILE_NAME = "resources.cnt";

    private static final String CONTENT_METADATA_FILE_NAME = "contentmetadata.md";

    private static final Pattern DISPLAY_NAME_PATTERN = Pattern.compile("(\"(?:DisplayName|displayName|Name|name)\"\\s*:\\s*\")((?:[^\"\\\\]|\\\\.)*)(\")");

    public static PackageModel create(String technicalName, byte[] bundledModel) {
        PackageModel packageModel = new PackageModel();
        packageModel.technicalName = technicalName;
        packageModel.bundledModel = bundledModel;
        return packageModel;
    }

    /**
     * Instances are built only through create.
     */
    private PackageModel() {
    }

    /**
     * The decoded resources.cnt (the manifest-like description of the package).
     */
    @Override
    public MutablePair<String, byte[]> getModelXml() {
        MutablePair<String, byte[]> resources = findEntry(RESOURCES_FILE_NAME::equals);
        if (resources == null) {
            resources = findEntry(CONTENT_METADATA_FILE_NAME::equals);
        }
        if (resources != null) {
            resources.setRight(decodeIfBase64(resources.getRight()));
        }
        return resources;
    }

    @Override
    public String getPayloadExtension() {
        return "cnt";
    }

    /**
     * Gives the package a new technical name and name in its descriptions.
     */
    public void replacePartsOfPackageIfNeeds(String newId, String newName) {
        String oldId = technicalName;
        Map<String, byte[]> entries = readEntries();
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            if (!RESOURCES_FILE_NAME.equals(entry.getKey()) && !CONTENT_METADATA_FILE_NAME.equals(entry.getKey())) {
                continue;
            }
            byte[] decoded = decodeIfBase64(entry.getValue());
            boolean wasEncoded = decoded != entry.getValue();
            String content = replaceToken(new String(decoded, StandardCharsets.UTF_8), oldId, newId);
            if (StringUtils.isNotBlank(newName)) {
                Matcher matcher = DISPLAY_NAME_PATTERN.matcher(content);
                if (matcher.find()) {
                    content = content.substring(0, matcher.start(2)) + newName.replace("\"", "\\\"") + content.substring(matcher.end(2));
                }
            }
            byte[] newContent = content.getBytes(StandardCharsets.UTF_8);
            entry.setValue(wasEncoded ? Base64.getEncoder().encode(newContent) : newContent);
        }
        writeEntries(entries);
        this.technicalName = newId;
    }

    private static byte[] decodeIfBase64(byte[] content) {
        try {
            return Base64.getMimeDecoder().decode(content);
        } catch (IllegalArgumentException ex) {
            return content;
        }
    }
}
