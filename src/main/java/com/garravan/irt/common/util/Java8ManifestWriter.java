package com.garravan.irt.common.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Writes a manifest byte for byte as Java 8's Manifest.write did: the version header first,
 * values encoded as UTF-8, lines broken after 70 characters and continued with a space every 72
 * characters, CRLF line ends. Later Java versions break lines by bytes, which changes the files
 * that the runtime compares. The stream is flushed but not closed.
 */
public final class Java8ManifestWriter {

    private Java8ManifestWriter() {
    }

    public static void write(Manifest manifest, OutputStream outputStream) throws IOException {
        StringBuilder content = new StringBuilder();
        writeMain(manifest.getMainAttributes(), content);
        for (Map.Entry<String, Attributes> entry : manifest.getEntries().entrySet()) {
            StringBuilder nameLine = new StringBuilder("Name: ").append(toLatin1View(entry.getKey())).append("\r\n");
            make72Safe(nameLine);
            content.append(nameLine);
            writeAttributes(entry.getValue(), content, null);
        }
        // every char is in 0..255 here, as DataOutputStream.writeBytes would write it
        outputStream.write(content.toString().getBytes(StandardCharsets.ISO_8859_1));
        outputStream.flush();
    }

    private static void writeMain(Attributes attributes, StringBuilder content) {
        String versionName = Attributes.Name.MANIFEST_VERSION.toString();
        String version = attributes.getValue(versionName);
        if (version == null) {
            versionName = Attributes.Name.SIGNATURE_VERSION.toString();
            version = attributes.getValue(versionName);
        }
        if (version != null) {
            content.append(versionName).append(": ").append(version).append("\r\n");
            writeAttributes(attributes, content, versionName);
        } else {
            content.append("\r\n");
        }
    }

    private static void writeAttributes(Attributes attributes, StringBuilder content, String skippedName) {
        for (Map.Entry<Object, Object> attribute : attributes.entrySet()) {
            String name = attribute.getKey().toString();
            if (skippedName != null && name.equalsIgnoreCase(skippedName)) {
                continue;
            }
            StringBuilder line = new StringBuilder(name).append(": ");
            Object value = attribute.getValue();
            line.append(value != null ? toLatin1View((String) value) : "null").append("\r\n");
            make72Safe(line);
            content.append(line);
        }
        content.append("\r\n");
    }

    /**
     * The UTF-8 bytes of the value, one char per byte.
     */
    private static String toLatin1View(String value) {
        return new String(value.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    private static void make72Safe(StringBuilder line) {
        int length = line.length();
        if (length > 72) {
            int index = 70;
            while (index < length - 2) {
                line.insert(index, "\r\n ");
                index += 72;
                length += 3;
            }
        }
    }
}
