/*
 * Part of the SAP Cloud Integration tenant stand-in: what it reads from an uploaded artifact zip
 * (META-INF/MANIFEST.MF, parameters.prop, the integration flow model).
 */
package standin.cpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The entries of an artifact zip and what the tenant takes from them: the bundle's symbolic name,
 * name and version, the externalized parameters, the sender addresses (urlPath) and the step ids of
 * the integration flow model (*.iflw).
 */
final class ArtifactBundle {

    private static final Pattern PROPERTY = Pattern.compile("<key>([^<]*)</key>\\s*<value>([^<]*)</value>");
    private static final Pattern STEP = Pattern.compile("<bpmn2:(startEvent|endEvent|callActivity|serviceTask|exclusiveGateway|parallelGateway)\\s[^>]*id=\"([^\"]+)\"");

    final Map<String, byte[]> entries = new LinkedHashMap<>();

    private ArtifactBundle() {
    }

    ArtifactBundle(byte[] zip) {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), in.readAllBytes());
                }
            }
        } catch (IOException ex) {
            throw new IllegalArgumentException("The artifact content is not a zip: " + ex.getMessage(), ex);
        }
        if (entries.isEmpty()) {
            throw new IllegalArgumentException("The artifact content is not a zip or is empty");
        }
    }

    /**
     * A header of META-INF/MANIFEST.MF (e.g. Bundle-SymbolicName, Bundle-Version), or null.
     */
    String manifest(String header) {
        byte[] manifest = entries.get("META-INF/MANIFEST.MF");
        if (manifest == null) {
            return null;
        }
        try {
            String value = new Manifest(new ByteArrayInputStream(manifest)).getMainAttributes().getValue(header);
            return value == null ? null : value.split(";")[0].trim();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * The externalized parameters of src/main/resources/parameters.prop, in their order.
     */
    Map<String, String> parameters() {
        Map<String, String> parameters = new LinkedHashMap<>();
        byte[] prop = entries.get("src/main/resources/parameters.prop");
        if (prop != null) {
            String text = new String(prop, StandardCharsets.ISO_8859_1);
            Properties properties = new Properties();
            try {
                properties.load(new StringReader(text));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            for (String line : text.split("\\R")) {
                String key = line.split("[=:]", 2)[0].trim();
                if (!key.isEmpty() && !key.startsWith("#") && properties.containsKey(key)) {
                    parameters.put(key, properties.getProperty(key));
                }
            }
        }
        return parameters;
    }

    /**
     * The value of every model property with the given key (e.g. urlPath of the HTTPS sender), in
     * the models' order.
     */
    List<String> modelProperties(String key) {
        List<String> values = new ArrayList<>();
        for (String model : models()) {
            Matcher matcher = PROPERTY.matcher(model);
            while (matcher.find()) {
                if (matcher.group(1).equals(key)) {
                    values.add(matcher.group(2));
                }
            }
        }
        return values;
    }

    /**
     * The ids of the events, steps and gateways of the integration flow model, in its order.
     */
    List<String> stepIds() {
        List<String> ids = new ArrayList<>();
        for (String model : models()) {
            Matcher matcher = STEP.matcher(model);
            while (matcher.find()) {
                ids.add(matcher.group(2));
            }
        }
        return ids;
    }

    private List<String> models() {
        return entries.entrySet().stream().filter(entry -> entry.getKey().endsWith(".iflw"))
            .map(entry -> new String(entry.getValue(), StandardCharsets.UTF_8)).toList();
    }

    /**
     * A new integration flow zip: its manifest, parameters.prop and a model with an HTTPS sender
     * at the urlPath (none when null), a start and an end event.
     */
    static byte[] integrationFlow(String id, String name, String version, Map<String, String> parameters, String urlPath) {
        ArtifactBundle bundle = new ArtifactBundle();
        bundle.entries.put("META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\nBundle-SymbolicName: " + id + "; singleton:=true\nBundle-Name: " + name
            + "\nBundle-Version: " + version + "\nSAP-BundleType: IntegrationFlow\n\n").getBytes(StandardCharsets.UTF_8));
        bundle.entries.put("src/main/resources/parameters.prop", new byte[0]);
        String sender = urlPath == null ? "" : "<bpmn2:collaboration id=\"Collaboration_1\"><bpmn2:messageFlow id=\"MessageFlow_1\" targetRef=\"StartEvent_1\">"
            + "<bpmn2:extensionElements><ifl:property><key>ComponentType</key><value>HTTPS</value></ifl:property>"
            + "<ifl:property><key>urlPath</key><value>" + urlPath + "</value></ifl:property></bpmn2:extensionElements></bpmn2:messageFlow></bpmn2:collaboration>";
        bundle.entries.put("src/main/resources/scenarioflows/integrationflow/" + id + ".iflw", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<bpmn2:definitions xmlns:bpmn2=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:ifl=\"http:///com.sap.ifl.model/Ifl.xsd\">" + sender
            + "<bpmn2:process id=\"Process_1\"><bpmn2:startEvent id=\"StartEvent_1\" name=\"Start\"/><bpmn2:endEvent id=\"EndEvent_1\" name=\"End\"/>"
            + "</bpmn2:process></bpmn2:definitions>").getBytes(StandardCharsets.UTF_8));
        return bundle.zip(parameters);
    }

    /**
     * The zip of the entries, with parameters.prop replaced by the given parameters.
     */
    byte[] zip(Map<String, String> parameters) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getKey().equals("src/main/resources/parameters.prop") ? propText(parameters) : entry.getValue());
                out.closeEntry();
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return bytes.toByteArray();
    }

    private static byte[] propText(Map<String, String> parameters) {
        StringBuilder text = new StringBuilder();
        parameters.forEach((key, value) -> text.append(key.replace(" ", "\\ ")).append('=')
            .append(value.replace("\\", "\\\\").replace("\n", "\\n")).append('\n'));
        return text.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
