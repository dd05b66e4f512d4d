/*
 * ApiProxyModel keeps an API proxy bundle as zip bytes in the inherited bundledModel field and
 * either reads entries from it or rewrites it. Reads stream the entries through a ZipInputStream
 * and stop or collect as needed. Each change copies every entry into a fresh ZipOutputStream,
 * transforms only some of them, and replaces bundledModel only after the new archive is finished.
 * The changed entries are the main "APIProxy/<name>.xml" file, the proxy and target endpoint XML
 * files, the documentation and the named policy and resource files, and JDOM does the XML edits.
 * Several methods locate the main file through apiManagementObjectName, so replaceNameAndBasePath
 * must update that name together with the archive.
 */
package com.garravan.irt.common.model.apimanagementobjectmodel;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.exception.ApplicationModelException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.text.StringEscapeUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.springframework.core.io.Resource;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.dataformat.xml.XmlMapper;

import static java.lang.String.format;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;

/**
 * Holds one proxy bundle with its current name. Every method reads the live bundledModel bytes, so
 * a change made by one method is seen by the next call.
 */
@Slf4j
public class ApiProxyModel extends ApiManagementObjectModel {

    /**
     * Archive paths of the four error-handling files. addGarravanPolicies appends them, and
     * deleteGarravanErrorHandlingPolicies drops entries whose names equal them exactly.
     */
    private static final String GARRAVAN_ERROR_LOG_JS_FILE_NAME = "APIProxy/FileResource/GarravanErrorLog.js";

    private static final String GARRAVAN_ERROR_LOG_XML_FILE_NAME = "APIProxy/Policy/GarravanErrorLog.xml";

    private static final String GARRAVAN_LOG_ERROR_KVM_XML_FILE_NAME = "APIProxy/Policy/GarravanLogErrorKVM.xml";

    private static final String GARRAVAN_PROXY_ERROR_KVM_XML_FILE_NAME = "APIProxy/Policy/GarravanProxyErrorKVM.xml";

    /**
     * These names are both the text of policy and fileResource elements in the main file and the
     * policy_name values of endpoint fault-rule steps.
     */
    private static final String GARRAVAN_ERROR_LOG = "GarravanErrorLog";

    private static final String GARRAVAN_PROXY_ERROR_KVM = "GarravanProxyErrorKVM";

    private static final String GARRAVAN_LOG_ERROR_KVM = "GarravanLogErrorKVM";

    /**
     * Testing-tool policy and script names. parseApiProxy looks for them as substrings of the
     * proxy endpoint text. deleteGarravanTestingToolPolicies turns them into
     * "APIProxy/Policy/<name>.xml" and "APIProxy/FileResource/<name>.js" paths.
     */
    public static final String GARRAVAN_READ_KVM_PROPERTIES_POLICY = "GarravanReadKVMProperties";

    public static final String GARRAVAN_PREPARE_PAYLOAD_POLICY = "GarravanPreparePayload";

    public static final String GARRAVAN_SEND_REQUEST_TO_RECORD_MESSAGES_POLICY = "GarravanSendRequestToRecordMessages";

    public static final String GARRAVAN_PREPARE_PAYLOAD_SCRIPT = "garravanPreparePayloadScript";

    /**
     * Used with String.matches, so the whole entry name must fit.
     * "APIProxy/APIProxyEndPoint/default.xml" matches, but a name with a leading folder before
     * "APIProxy/" does not. ".+" also crosses slashes, so deeper subfolders match.
     */
    private static final String APIPROXY_END_POINT_FILENAME_PATTERN = "APIProxy/APIProxyEndPoint/.+\\.xml";

    private static final String APITARGET_END_POINT_FILENAME_PATTERN = "APIProxy/APITargetEndPoint/.+\\.xml";

    /**
     * Expected root element names of endpoint files. A file under an endpoint folder whose root
     * has another name is passed through unchanged.
     */
    private static final String PROXY_END_POINT = "ProxyEndPoint";

    private static final String TARGET_END_POINT = "TargetEndPoint";

    /**
     * Captures the text between the base_path tags. "[^<>]+" needs at least one character, so an
     * empty base_path element does not match.
     */
    private static final Pattern API_PROXY_ENDPOINT_BASE_PATH_PATTERN = Pattern.compile("<base_path>([^<>]+)</base_path>");

    /**
     * Works only on compact JSON with no spaces around the colon. For example "basePath":"/orders"
     * captures "/orders".
     */
    private static final Pattern API_PROXY_DOCUMENT_BASE_PATH_PATTERN = Pattern.compile("\"basePath\":\"([^\"]+)\"");

    /**
     * Group 1 runs from the first servers url up to and including ":443", and group 2 is the rest
     * of that url. For a url ending in ":443/v1/orders", group 2 is "/v1/orders". A url with no
     * explicit ":443" does not match and is left as it is.
     */
    private static final Pattern API_PROXY_DOCUMENT_SERVER_URL_PATTERN = Pattern.compile("(\"servers\":\\[\\{\"url\":\"[^\"]+:443)([^\"]+)");

    /**
     * Compared with equals against full entry names, so only these exact top-level paths are
     * dropped.
     */
    private static final List<String> GARRAVAN_ERROR_HANDLING_FILE_NAMES = new ArrayList<>() {{
        add(GARRAVAN_ERROR_LOG_JS_FILE_NAME);
        add(GARRAVAN_ERROR_LOG_XML_FILE_NAME);
        add(GARRAVAN_LOG_ERROR_KVM_XML_FILE_NAME);
        add(GARRAVAN_PROXY_ERROR_KVM_XML_FILE_NAME);
    }};

    /**
     * Policy names removed from the main file's policies element. Removal tests membership, so the
     * order here does not matter.
     */
    private static final List<String> GARRAVAN_ERROR_HANDLING_POLICIES = new ArrayList<>() {{
        add(GARRAVAN_PROXY_ERROR_KVM);
        add(GARRAVAN_ERROR_LOG);
        add(GARRAVAN_LOG_ERROR_KVM);
    }};

    /**
     * Resource names removed from the main file's fileResources element.
     */
    private static final List<String> GARRAVAN_ERROR_HANDLING_RESOURCES = new ArrayList<>() {{
        add(GARRAVAN_ERROR_LOG);
    }};

    private static final List<String> GARRAVAN_TESTING_TOOL_POLICIES = new ArrayList<>() {{
        add(GARRAVAN_READ_KVM_PROPERTIES_POLICY);
        add(GARRAVAN_PREPARE_PAYLOAD_POLICY);
        add(GARRAVAN_SEND_REQUEST_TO_RECORD_MESSAGES_POLICY);
    }};

    private static final List<String> GARRAVAN_TESTING_TOOL_RESOURCES = new ArrayList<>() {{
        add(GARRAVAN_PREPARE_PAYLOAD_SCRIPT);
    }};

    /**
     * Only way to build an instance. No check is made here, so a null bundle is caught later by
     * the asserts in the reading methods.
     */
    public static ApiProxyModel create(String apiProxyName, byte[] bundledModel) {
        ApiProxyModel apiProxyModel = new ApiProxyModel();
        apiProxyModel.apiManagementObjectName = apiProxyName;
        apiProxyModel.bundledModel = bundledModel;
        return apiProxyModel;
    }

    private ApiProxyModel() {
    }

    /**
     * Uses the current name, so after a rename this finds the renamed main file.
     */
    @Override
    public MutablePair<String, byte[]> getApiManagementObjectModel() {
        return getApiProxyModelXml(apiManagementObjectName);
    }

    /**
     * Returns the bare file name paired with its bytes. Assert.notNull runs before the try, so its
     * failure is not wrapped. The not-found exception thrown inside the try is caught below,
     * logged and wrapped again, so its message gains the "Error occurred while fetching" prefix.
     */
    public MutablePair<String, byte[]> getApiProxyModelXml(String actualApiProxyName) {
        Assert.notNull(bundledModel, "Bundled model must be not null!");

        try (ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
             ZipInputStream zipIn = new ZipInputStream(bais)) {
            ZipEntry sourceEntry = zipIn.getNextEntry();

            // For the name "Orders" the target is "Orders.xml". Both the top-level "Orders.xml"
            // and "APIProxy/Orders.xml" satisfy the test that follows.
            String expectedFileName = String.format("%s.xml", actualApiProxyName);

            while (sourceEntry != null) {
                // Matching is on the bare file name, not the path. The first entry in archive
                // order whose file name is "<name>.xml" is returned.
                if (sourceEntry.getName().equals(expectedFileName) || sourceEntry.getName().endsWith("/" + expectedFileName)) {
                    // On a ZipInputStream, toByteArray reads only up to the end of the current
                    // entry, not the rest of the archive.
                    byte[] file = IOUtils.toByteArray(zipIn);
                    zipIn.closeEntry();
                    return new MutablePair<>(expectedFileName, file);
                }
                zipIn.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            throw new ApplicationModelException("Couldn't find api proxy model file in the archive.");
        } catch (Exception ex) {
            log.error("Error occurred while fetching api proxy Model: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while fetching api proxy Model: " + ex.getMessage(), ex);
        }
    }

    /**
     * Collects the category of every entry from its parent folder and returns a new set on each
     * call. An empty archive yields an empty set.
     */
    public Set<String> getInnerObjectTypes() {
        Assert.notNull(bundledModel, "Bundled model must be not null!");

        Set<String> innerObjectTypes = new HashSet<>();

        try (ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
             ZipInputStream zipIn = new ZipInputStream(bais)) {
            ZipEntry sourceEntry = zipIn.getNextEntry();

            while (sourceEntry != null) {

                innerObjectTypes.add(getInnerObjectByFileNameWithLocation(sourceEntry.getName()));

                zipIn.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }

        } catch (Exception ex) {
            throw new ApplicationModelException("Error occurred while parsing archive " + ex.getMessage(), ex);
        }

        // Top-level files, Documentation files and unknown folders all map to "". Removing it
        // leaves only recognised categories.
        innerObjectTypes.remove("");
        return innerObjectTypes;
    }

    /**
     * Only the second-to-last path segment, the immediate parent folder, decides the result.
     * "APIProxy/Policy/Foo.xml" gives "Policy" and so "policies". "APIProxy/Orders.xml" gives
     * "APIProxy", which has no case, so the result is "". A name with no slash has one segment and
     * also gives "".
     */
    public static String getInnerObjectByFileNameWithLocation(String fileNameWithLocation) {
        String[] sourcePath = fileNameWithLocation.split("/");
        if (sourcePath.length > 1) {
            switch (sourcePath[sourcePath.length - 2]) {
                case "APIProxyEndPoint":
                    return "proxyEndPoints";
                case "APITargetEndPoint":
                    return "targetEndPoints";
                case "Policy":
                    return "policies";
                case "FileResource":
                    return "fileResources";
                case "APIResource":
                    return "resources";
                case "Documentation":
                    return "";
            }
        }
        return "";
    }

    /**
     * Maps the full entry path to the bytes of every entry except the main model file. The HashMap
     * keeps no archive order.
     */
    public Map<String, byte[]> getInnerApiProxyObjects() {
        Assert.notNull(bundledModel, "Bundled model must be not null!");

        String apiProxyFileName = apiManagementObjectName + ".xml";

        Map<String, byte[]> fileNameToPayload = new HashMap<>();

        try (ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
             ZipInputStream zipIn = new ZipInputStream(bais)) {
            ZipEntry sourceEntry = zipIn.getNextEntry();

            while (sourceEntry != null) {

                // Uses the same exact-or-"/"-suffix test as getApiProxyModelXml, so the entry that
                // lookup would return is the one left out here.
                if (!sourceEntry.getName().equals(apiProxyFileName) && !sourceEntry.getName().endsWith("/" + apiProxyFileName)) {
                    byte[] file = IOUtils.toByteArray(zipIn);

                    fileNameToPayload.put(sourceEntry.getName(), file);
                }
                zipIn.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            return fileNameToPayload;
        } catch (Exception ex) {
            throw new ApplicationModelException("Error occurred while parsing archive " + ex.getMessage(), ex);
        }
    }

    /**
     * The LinkedHashMap keeps archive order. Its keys are the full entry names that
     * updateTargetEndPointFiles expects back.
     */
    public Map<String, byte[]> getTargetEndPointFiles() {
        Assert.notNull(bundledModel, "Bundled model must be not null!");

        Map<String, byte[]> fileNameToTargetEndPointFile = new LinkedHashMap<>();

        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bundledModel);
             ZipInputStream zipInputStream = new ZipInputStream(byteArrayInputStream)) {
            ZipEntry entry = zipInputStream.getNextEntry();

            while (entry != null) {
                // Bytes are read only for matching entries, and the rest are skipped by
                // closeEntry.
                if (entry.getName().matches(APITARGET_END_POINT_FILENAME_PATTERN)) {
                    String entryName = entry.getName();
                    fileNameToTargetEndPointFile.put(entryName, IOUtils.toByteArray(zipInputStream));
                }
                zipInputStream.closeEntry();
                entry = zipInputStream.getNextEntry();
            }
            return fileNameToTargetEndPointFile;
        } catch (Exception ex) {
            throw new ApplicationModelException("Error occurred while parsing archive " + ex.getMessage(), ex);
        }
    }

    /**
     * Only the first proxy endpoint entry in archive order is examined, and the method returns
     * from inside the loop as soon as it is found.
     */
    public ParsedApiProxyData parseApiProxy() {
        Assert.notNull(bundledModel, "Bundled model must be not null!");

        try (ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
             ZipInputStream zipIn = new ZipInputStream(bais)) {

            ZipEntry sourceEntry = zipIn.getNextEntry();

            while (sourceEntry != null) {
                // This looser pattern allows any prefix and any file extension, unlike
                // APIPROXY_END_POINT_FILENAME_PATTERN.
                if (sourceEntry.getName().matches(".*APIProxy/APIProxyEndPoint/.*")) {
                    String targetApiProxyApiProxyEndpoint = IOUtils.toString(zipIn, UTF_8);

                    Matcher basePathMatcher = API_PROXY_ENDPOINT_BASE_PATH_PATTERN.matcher(targetApiProxyApiProxyEndpoint);

                    zipIn.closeEntry();

                    String basePathUrl = basePathMatcher.find() ? basePathMatcher.group(1) : null;

                    // A plain substring test on the raw XML text. Any of the four testing-tool
                    // names appearing anywhere in the file, including inside a longer word, sets
                    // the flag.
                    boolean hasGarravanPolicies = Stream.of(
                            GARRAVAN_TESTING_TOOL_POLICIES,
                            GARRAVAN_TESTING_TOOL_RESOURCES
                    ).flatMap(Collection::stream)
                    .anyMatch(targetApiProxyApiProxyEndpoint::contains);

                    return new ParsedApiProxyData(basePathUrl, hasGarravanPolicies);
                }

                zipIn.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }

        } catch (Exception ex) {
            throw new ApplicationModelException("Error occurred while parsing archive " + ex.getMessage(), ex);
        }

        // Reached only when no entry is under APIProxyEndPoint. Failures are rethrown above and
        // never end here.
        return new ParsedApiProxyData(null, false);
    }

    /**
     * Rewrites the archive and replaces only target endpoint entries whose names are keys of the
     * map. Keys that are not in the archive or do not fit the pattern are ignored, and no new
     * entries are created.
     */
    public void updateTargetEndPointFiles(Map<String, byte[]> fileNameToNewTargetEndPointFile) {
        Assert.notNull(bundledModel, "Bundled model must be not null!");

        try (
                ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
                ByteArrayOutputStream baos= new ByteArrayOutputStream();
                ZipInputStream zipIn = new ZipInputStream(bais);
                ZipOutputStream zipOut = new ZipOutputStream(baos)
        ) {
            for (ZipEntry sourceEntry = zipIn.getNextEntry(); sourceEntry != null; sourceEntry = zipIn.getNextEntry()) {

                String sourceFileName = sourceEntry.getName();

                // For a replaced entry the old data is never read. zipIn.closeEntry then skips
                // past it.
                if (sourceFileName.matches(APITARGET_END_POINT_FILENAME_PATTERN) && fileNameToNewTargetEndPointFile.containsKey(sourceFileName)) {
                    // A new ZipEntry carries only the name, so the original entry's time and other
                    // metadata are not copied.
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(fileNameToNewTargetEndPointFile.get(sourceFileName));
                } else {
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(entry);
                }

                zipOut.closeEntry();
                zipIn.closeEntry();
            }
            // finish writes the zip central directory. It has to run before baos.toByteArray(),
            // because the streams are closed only after the try block, and without it the bytes
            // would be an incomplete archive.
            zipOut.finish();
            // Assigned only after the whole copy succeeds. On any exception the old bundle bytes
            // stay in place.
            bundledModel = baos.toByteArray();
        } catch (Exception ex) {
            log.error("Error occurred while updating target EndPoint: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while updating target EndPoint: " + ex.getMessage(), ex);
        }
    }

    /**
     * Renames the main model file, rewrites the name and title in it, and passes each base path
     * found in endpoint and documentation files through pathModifier. The same instance is changed
     * and returned.
     */
    public ApiProxyModel replaceNameAndBasePath(String newApiProxyName, String newApiProxyTitle, Function<String, String> pathModifier) {
        Assert.notNull(bundledModel, "Bundled model must be not null!");

        try (
                ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ZipInputStream zipIn = new ZipInputStream(bais);
                ZipOutputStream zipOut = new ZipOutputStream(baos)
        ) {

            // Runs before the loop and reads the main file by the current, still old, name in a
            // separate pass over the same bytes. Setting the new name earlier would make this
            // lookup fail.
            ApiProxyMetadata oldApiProxyMetadata = parseApiProxyMetadata();

            // The new title is XML-escaped for the model XML; the documentation gets a JSON-escaped
            // form.
            String escapedNewApiProxyTitle = StringEscapeUtils.escapeXml11(newApiProxyTitle);

            for (ZipEntry sourceEntry = zipIn.getNextEntry(); sourceEntry != null; sourceEntry = zipIn.getNextEntry()) {

                String sourceFileName = sourceEntry.getName();

                // Matches an entry ending in "APIProxy/<oldName>.xml" after any prefix. The old
                // name's XML file is the only one renamed.
                if (sourceFileName.matches(String.format(".*APIProxy/%s\\.xml", oldApiProxyMetadata.getName()))) {
                    // Replaces only the file name after the last '/' in the path.
                    // "APIProxy/Orders.xml" with new name "NewOrders" becomes
                    // "APIProxy/NewOrders.xml".
                    String targetFileName = sourceFileName.substring(0, sourceFileName.lastIndexOf('/') + 1) + newApiProxyName + ".xml";

                    // These are literal text replacements of every occurrence of the exact
                    // "<name>…</name>" and "<title>…</title>" forms. A tag written with attributes
                    // or spaces is left as it is.
                    String targetApiProxyXmlModel = IOUtils
                            .toString(zipIn, UTF_8)
                            .replace(String.format("<name>%s</name>", oldApiProxyMetadata.getName()), String.format("<name>%s</name>", newApiProxyName))
                            .replace(String.format("<title>%s</title>", oldApiProxyMetadata.getTitle()), String.format("<title>%s</title>", escapedNewApiProxyTitle));

                    // Written under the new file name, so the old entry name does not survive in
                    // the new archive.
                    zipOut.putNextEntry(new ZipEntry(targetFileName));
                    zipOut.write(targetApiProxyXmlModel.getBytes(UTF_8));
                } else if (sourceFileName.matches(".*APIProxy/APIProxyEndPoint/.*")) {
                    String targetApiProxyApiProxyEndpoint = IOUtils.toString(zipIn, UTF_8);

                    // The first base_path value is the input to pathModifier.
                    Matcher basePathMatcher = API_PROXY_ENDPOINT_BASE_PATH_PATTERN.matcher(targetApiProxyApiProxyEndpoint);

                    String basePathOldValue = basePathMatcher.find() ? basePathMatcher.group(1) : "$1";
                    String basePathNewValue = pathModifier.apply(basePathOldValue);

                    // replaceAll resets the matcher before working, so the earlier find does not
                    // skip the first match. Every base_path element in the file gets the same new
                    // value computed from the first one.
                    targetApiProxyApiProxyEndpoint = basePathMatcher.replaceAll(String.format("<base_path>%s</base_path>", basePathNewValue));

                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(targetApiProxyApiProxyEndpoint.getBytes(UTF_8));
                } else if (sourceFileName.matches(".*APIProxy/Documentation/.*")) {
                    // Documentation is handled as raw compact JSON text. The title swap is a
                    // literal replacement of the "title":"<old>" form, with the new title
                    // JSON-escaped.
                    String targetApiProxyDocumentation = IOUtils.toString(zipIn, UTF_8);

                    // replace title

                    targetApiProxyDocumentation = targetApiProxyDocumentation.replace(String.format("\"title\":\"%s\"", oldApiProxyMetadata.getTitle()), String.format("\"title\":\"%s\"", StringEscapeUtils.escapeJson(newApiProxyTitle)));

                    // replace base path

                    Matcher basePathMatcher = API_PROXY_DOCUMENT_BASE_PATH_PATTERN.matcher(targetApiProxyDocumentation);

                    // If no compact basePath field is found, the documentation keeps its base
                    // path.
                    if (basePathMatcher.find()) {
                        String basePathOldValue = basePathMatcher.group(1);
                        String basePathNewValue = pathModifier.apply(basePathOldValue);

                        targetApiProxyDocumentation = basePathMatcher.replaceAll(String.format("\"basePath\":\"%s\"", basePathNewValue));
                    }

                    // replace full path

                    Matcher serverUrlMatcher = API_PROXY_DOCUMENT_SERVER_URL_PATTERN.matcher(targetApiProxyDocumentation);

                    // Only the first servers url is changed, because appendReplacement runs once
                    // and appendTail copies the rest. With group 2 "/v1/orders" and a modifier
                    // giving "/v2/orders", the url keeps its prefix ending in ":443" and ends in
                    // "/v2/orders".
                    if (serverUrlMatcher.find()) {
                        StringBuffer result = new StringBuffer();
                        String urlPathOldValue = serverUrlMatcher.group(2);

                        if (urlPathOldValue != null) {
                            String urlPathNewValue = pathModifier.apply(urlPathOldValue);

                            // "$1" is a back-reference to group 1, so the scheme, host and port
                            // prefix is written back before the new path.
                            serverUrlMatcher.appendReplacement(result, "$1" + urlPathNewValue);
                        }

                        serverUrlMatcher.appendTail(result);
                        targetApiProxyDocumentation = result.toString();
                    }

                    // write target documentation

                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(targetApiProxyDocumentation.getBytes(UTF_8));
                } else {
                    // Any other entry is copied byte-for-byte under its name.
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(entry);
                }

                zipOut.closeEntry();
                zipIn.closeEntry();
            }
            zipOut.finish();
            bundledModel = baos.toByteArray();
            // Set together with the rewritten archive, so later name-based lookups such as
            // getApiProxyModelXml find the renamed entry.
            apiManagementObjectName = newApiProxyName;

            // Returns this for chaining. No copy is made.
            return this;
        } catch (Exception ex) {
            log.error("Error occurred while replacing name of Api Proxy: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while replacing name of Api Proxy: " + ex.getMessage(), ex);
        }
    }

    /**
     * The main file must be exactly "APIProxy/<name>.xml", a stricter test than the suffix match
     * in getApiProxyModelXml. There is no assert here, so a null bundle fails while the streams
     * are set up and comes out wrapped in ApplicationModelException.
     */
    public void deleteGarravanErrorHandlingPolicies() {
        String mainFileName = format("APIProxy/%s.xml", apiManagementObjectName);

        try (
                ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ZipInputStream zipIn = new ZipInputStream(bais);
                ZipOutputStream zipOut = new ZipOutputStream(baos)
        ) {
            ZipEntry zipEntry = zipIn.getNextEntry();
            while (zipEntry != null) {
                String filename = zipEntry.getName();

                if (mainFileName.equals(filename)) {
                    // The main file is parsed and written again through documentToString, so its
                    // layout becomes pretty-printed even when nothing was removed.
                    deleteGarravanDataFromMainFile(mainFileName, GARRAVAN_ERROR_HANDLING_POLICIES, GARRAVAN_ERROR_HANDLING_RESOURCES, zipIn, zipOut);
                } else if (zipEntry.getName().matches(APIPROXY_END_POINT_FILENAME_PATTERN)) {
                    // The proxy endpoint pairs GarravanErrorLog with GarravanProxyErrorKVM and the
                    // target endpoint pairs it with GarravanLogErrorKVM. These lists must match the
                    // ones used when adding in addGarravanPolicies.
                    deleteGarravanDataFromApiProxyEndpointOrTargetFile(PROXY_END_POINT, asList(GARRAVAN_ERROR_LOG, GARRAVAN_PROXY_ERROR_KVM), zipIn, zipOut, zipEntry);
                } else if (zipEntry.getName().matches(APITARGET_END_POINT_FILENAME_PATTERN)) {
                    deleteGarravanDataFromApiProxyEndpointOrTargetFile(TARGET_END_POINT, asList(GARRAVAN_ERROR_LOG, GARRAVAN_LOG_ERROR_KVM), zipIn, zipOut, zipEntry);
                } else if (!GARRAVAN_ERROR_HANDLING_FILE_NAMES.contains(filename)) {
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    // Reuses the source ZipEntry object, so its name and stored metadata go to the
                    // new archive.
                    zipOut.putNextEntry(zipEntry);
                    zipOut.write(entry);
                }

                // ZipOutputStream.closeEntry does nothing when no entry is open. This is the case
                // for a dropped Garravan file, which is skipped simply by not writing it.
                zipOut.closeEntry();
                zipIn.closeEntry();
                zipEntry = zipIn.getNextEntry();
            }
            zipOut.finish();
            bundledModel = baos.toByteArray();
        } catch (Exception ex) {
            log.error("Cannot delete Garravan policies: ", ex);
            throw new ApplicationModelException("Cannot delete Garravan policies: ", ex);
        }
    }

    /**
     * Builds the exact archive paths of the testing-tool files to drop. Every resource is assumed
     * to be a ".js" file under FileResource.
     */
    public void deleteGarravanTestingToolPolicies() {
        List<String> garravanFileNames = new ArrayList<>();
        garravanFileNames.addAll(GARRAVAN_TESTING_TOOL_POLICIES.stream()
                .map(garravanPolicyName -> format("APIProxy/Policy/%s.xml", garravanPolicyName))
                .toList());
        garravanFileNames.addAll(GARRAVAN_TESTING_TOOL_RESOURCES.stream()
                .map(garravanPolicyName -> format("APIProxy/FileResource/%s.js", garravanPolicyName))
                .toList());

        // Same exact main-file path rule as deleteGarravanErrorHandlingPolicies.
        String mainFileName = format("APIProxy/%s.xml", apiManagementObjectName);

        try (
                ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ZipInputStream zipIn = new ZipInputStream(bais);
                ZipOutputStream zipOut = new ZipOutputStream(baos)
        ) {
            ZipEntry zipEntry = zipIn.getNextEntry();
            while (zipEntry != null) {
                String filename = zipEntry.getName();

                if (mainFileName.equals(filename)) {
                    deleteGarravanDataFromMainFile(mainFileName, GARRAVAN_TESTING_TOOL_POLICIES, GARRAVAN_TESTING_TOOL_RESOURCES, zipIn, zipOut);
                } else if (zipEntry.getName().matches(APIPROXY_END_POINT_FILENAME_PATTERN)) {
                    // Only proxy endpoints lose their post-flow steps. Target endpoint files reach
                    // the last branch and are copied unchanged because their paths are not in
                    // garravanFileNames.
                    deletePostFlowGarravanPolicies(PROXY_END_POINT, GARRAVAN_TESTING_TOOL_POLICIES, zipIn, zipOut, zipEntry);
                } else if (!garravanFileNames.contains(filename)) {
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(zipEntry);
                    zipOut.write(entry);
                }

                zipOut.closeEntry();
                zipIn.closeEntry();
                zipEntry = zipIn.getNextEntry();
            }
            zipOut.finish();
            bundledModel = baos.toByteArray();
        } catch (Exception ex) {
            log.error("Cannot delete Garravan policies: ", ex);
            throw new ApplicationModelException("Cannot delete Garravan policies: ", ex);
        }
    }

    /**
     * Adds the error-handling policies without checking what the bundle already holds. The main
     * file gets three policy elements and one fileResource appended on each call. If one of the
     * four files is already in the archive, ZipOutputStream rejects the duplicate entry name and
     * the call fails with ApplicationModelException.
     */
    public void addGarravanPolicies(Resource garravanErrorLogJs,
                                 Resource garravanErrorLogXml,
                                 Resource garravanLogErrorKvmXml,
                                 Resource garravanProxyErrorKvmXml) {
        String mainFileName = format("APIProxy/%s.xml", apiManagementObjectName);

        try (
                ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ZipInputStream zipIn = new ZipInputStream(bais);
                ZipOutputStream zipOut = new ZipOutputStream(baos)
        ) {
            ZipEntry zipEntry = zipIn.getNextEntry();
            while (zipEntry != null) {
                String filename = zipEntry.getName();

                if (mainFileName.equals(filename)) {
                    addGarravanDataToMainFile(mainFileName, zipIn, zipOut);
                } else if (zipEntry.getName().matches(APIPROXY_END_POINT_FILENAME_PATTERN)) {
                    // The proxy endpoint fault rule uses GarravanErrorLog and then
                    // GarravanProxyErrorKVM, while target endpoints use GarravanLogErrorKVM
                    // second. The list order sets the step sequence.
                    addGarravanDataToApiProxyEndpointOrTargetFile(PROXY_END_POINT, asList(GARRAVAN_ERROR_LOG, GARRAVAN_PROXY_ERROR_KVM), zipIn, zipOut, zipEntry);
                } else if (zipEntry.getName().matches(APITARGET_END_POINT_FILENAME_PATTERN)) {
                    addGarravanDataToApiProxyEndpointOrTargetFile(TARGET_END_POINT, asList(GARRAVAN_ERROR_LOG, GARRAVAN_LOG_ERROR_KVM), zipIn, zipOut, zipEntry);
                } else {
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(zipEntry);
                    zipOut.write(entry);
                }

                zipOut.closeEntry();
                zipIn.closeEntry();
                zipEntry = zipIn.getNextEntry();
            }

            // The four files are appended after all copied entries, so they come last in the new
            // archive.
            addFileToArchive(garravanErrorLogJs, GARRAVAN_ERROR_LOG_JS_FILE_NAME, zipOut);
            addFileToArchive(garravanErrorLogXml, GARRAVAN_ERROR_LOG_XML_FILE_NAME, zipOut);
            addFileToArchive(garravanLogErrorKvmXml, GARRAVAN_LOG_ERROR_KVM_XML_FILE_NAME, zipOut);
            addFileToArchive(garravanProxyErrorKvmXml, GARRAVAN_PROXY_ERROR_KVM_XML_FILE_NAME, zipOut);

            zipOut.finish();
            bundledModel = baos.toByteArray();
        } catch (Exception ex) {
            log.error("Cannot add Garravan policies: ", ex);
            throw new ApplicationModelException("Cannot add Garravan policies: ", ex);
        }
    }

    /*

    adds missing Garravan policies, their resources and post-flow steps; returns true if the bundle was changed

     */
    public boolean addGarravanPoliciesIfNecessary(List<GarravanPolicy> garravanPolicies) {

        // Collects the desired Garravan files, walks the archive once, and sets updated whenever
        // an entry is rewritten or a file is added.
        boolean updated = false;

        // Maps the archive path to the wanted content. A later policy or resource with the same
        // path overwrites an earlier one. Paths found in the archive are removed from this map, so
        // whatever is left at the end is appended as new entries.
        Map<String, byte[]> garravanFilesContentMap = new HashMap<>();
        for (GarravanPolicy garravanPolicy : garravanPolicies) {
            garravanFilesContentMap.put(
                    format("APIProxy/Policy/%s.xml", garravanPolicy.getName()),
                    garravanPolicy.getContent()
            );
            for (GarravanPolicy.Resource resource : garravanPolicy.getResources()) {
                garravanFilesContentMap.put(
                        format("APIProxy/FileResource/%s.%s", resource.getName(), resource.getExtension()),
                        resource.getContent()
                );
            }
        }

        String mainFileName = format("APIProxy/%s.xml", apiManagementObjectName);

        try (
                ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ZipInputStream zipIn = new ZipInputStream(bais);
                ZipOutputStream zipOut = new ZipOutputStream(baos)
        ) {
            ZipEntry zipEntry = zipIn.getNextEntry();
            while (zipEntry != null) {
                String filename = zipEntry.getName();

                // Each entry is read in full first because every branch needs the bytes, either to
                // transform them or to copy them back.
                byte[] fileContent = IOUtils.toByteArray(zipIn);

                boolean addExistingEntryWithoutChanges = false;

                if (mainFileName.equals(filename)) {
                    // When the helper reports no change it has written nothing, so the original
                    // bytes are copied below instead.
                    boolean mainFileUpdated = addGarravanPoliciesAndResourcesToMainFile(garravanPolicies, mainFileName, fileContent, zipOut);
                    if (mainFileUpdated) {
                        updated = true;
                    } else {
                        addExistingEntryWithoutChanges = true;
                    }
                } else if (zipEntry.getName().matches(APIPROXY_END_POINT_FILENAME_PATTERN)) {
                    boolean fileUpdated = addGarravanPoliciesDataToApiProxyEndpointIfNecessary(PROXY_END_POINT, garravanPolicies, fileContent, zipOut, zipEntry);
                    if (fileUpdated) {
                        updated = true;
                    } else {
                        addExistingEntryWithoutChanges = true;
                    }
                } else if (garravanFilesContentMap.containsKey(filename)) {
                    String existingFileContent = new String(fileContent);
                    byte[] garravanFileContent = garravanFilesContentMap.remove(filename);
                    String newFileContent = new String(garravanFileContent);

                    if (!existingFileContent.equals(newFileContent)) {
                        zipOut.putNextEntry(new ZipEntry(filename));
                        zipOut.write(garravanFileContent);
                        zipOut.closeEntry();
                        updated = true;
                    } else {
                        addExistingEntryWithoutChanges = true;
                    }
                } else {
                    addExistingEntryWithoutChanges = true;
                }

                // Copies the original entry and bytes for every case that did not write a new
                // version.
                if (addExistingEntryWithoutChanges) {
                    zipOut.putNextEntry(zipEntry);
                    zipOut.write(fileContent);
                }

                zipOut.closeEntry();
                zipIn.closeEntry();
                zipEntry = zipIn.getNextEntry();
            }

            // Files still in the map were not in the archive. They are appended in HashMap
            // iteration order, which is not fixed.
            for (Map.Entry<String, byte[]> entry : garravanFilesContentMap.entrySet()) {
                addFileToArchive(entry.getValue(), entry.getKey(), zipOut);
                updated = true;
            }

            zipOut.finish();
            // finish always runs, but the bytes are swapped only when something changed. An
            // untouched bundle keeps its original bytes and formatting, and false is returned.
            if (updated) {
                bundledModel = baos.toByteArray();
            }
            return updated;
        } catch (Exception ex) {
            log.error("Cannot add Garravan policies: ", ex);
            throw new ApplicationModelException("Cannot add Garravan policies: ", ex);
        }
    }

    /**
     * XmlMapper turns the root element's children into fields, so name and title are the text of
     * the name and title elements directly under the root of the current main file.
     */
    private ApiProxyMetadata parseApiProxyMetadata() throws JacksonException {

        JsonNode apiProxyMetadataJson = new XmlMapper().readTree(
                new String(getApiManagementObjectModel().getRight(), UTF_8)
        );

        return new ApiProxyMetadata(
                apiProxyMetadataJson.get("name").asString(),
                apiProxyMetadataJson.get("title").asString()
        );
    }

    /**
     * getChildren returns JDOM's live list, so removeIf removes the matching elements from the
     * document itself. A policy or resource is removed only when its whole text equals one of the
     * names.
     */
    private void deleteGarravanDataFromMainFile(String mainFileName,
                                             List<String> policyNames,
                                             List<String> resourceNames,
                                             ZipInputStream zipIn,
                                             ZipOutputStream zipOut) throws IOException, JDOMException {
        Document document = buildXml(zipIn);

        Element rootNode = document.getRootElement();
        Element policiesElement = rootNode.getChild("policies", rootNode.getNamespace());
        if (policiesElement != null) {
            List<Element> policies = policiesElement.getChildren("policy", rootNode.getNamespace());
            policies.removeIf(policy -> policyNames.contains(policy.getValue()));
        }

        Element fileResourcesElement = rootNode.getChild("fileResources", rootNode.getNamespace());
        if (fileResourcesElement != null) {
            List<Element> fileResources = fileResourcesElement.getChildren("fileResource", rootNode.getNamespace());
            fileResources.removeIf(fileResource -> resourceNames.contains(fileResource.getValue()));
        }

        // Written back under the same path it was read from.
        writeNewXmlFile(mainFileName, zipOut, document);
    }

    /**
     * Appends the three error-handling policies in the order ProxyErrorKVM, ErrorLog, LogErrorKVM,
     * plus the GarravanErrorLog js file resource. A missing policies or fileResources container is
     * first added at the end of the root.
     */
    private void addGarravanDataToMainFile(String mainFileName,
                                        ZipInputStream zipIn,
                                        ZipOutputStream zipOut) throws IOException, JDOMException {
        Document document = buildXml(zipIn);

        Element rootNode = document.getRootElement();

        Element policiesElement = rootNode.getChild("policies", rootNode.getNamespace());
        if (policiesElement == null) {
            policiesElement = new Element("policies");
            rootNode.addContent(policiesElement);
        }

        Element keyValueMapOperationsPolicy1 = new Element("policy");
        keyValueMapOperationsPolicy1.setAttribute("type", "KeyValueMapOperations");
        keyValueMapOperationsPolicy1.setText("GarravanProxyErrorKVM");
        policiesElement.addContent(keyValueMapOperationsPolicy1);

        Element javascriptPolicy = new Element("policy");
        javascriptPolicy.setAttribute("type", "Javascript");
        javascriptPolicy.setText("GarravanErrorLog");
        policiesElement.addContent(javascriptPolicy);

        Element keyValueMapOperationsPolicy2 = new Element("policy");
        keyValueMapOperationsPolicy2.setAttribute("type", "KeyValueMapOperations");
        keyValueMapOperationsPolicy2.setText("GarravanLogErrorKVM");
        policiesElement.addContent(keyValueMapOperationsPolicy2);

        Element fileResourcesElement = rootNode.getChild("fileResources", rootNode.getNamespace());
        if (fileResourcesElement == null) {
            fileResourcesElement = new Element("fileResources");
            rootNode.addContent(fileResourcesElement);
        }

        Element fileResource = new Element("fileResource");
        fileResource.setAttribute("type", "js");
        fileResource.setText("GarravanErrorLog");
        fileResourcesElement.addContent(fileResource);

        writeNewXmlFile(mainFileName, zipOut, document);
    }

    /**
     * Removes the whole defaultFaultRule only when every step in it names one of policyNames. For
     * steps GarravanErrorLog and GarravanProxyErrorKVM it is removed. If a third step names any
     * other policy, the file is kept. Each early return writes the original bytes, so untouched
     * files keep their formatting.
     */
    private void deleteGarravanDataFromApiProxyEndpointOrTargetFile(String rootElementName,
                                                                 List<String> policyNames,
                                                                 ZipInputStream zipIn,
                                                                 ZipOutputStream zipOut,
                                                                 ZipEntry zipEntry) throws JDOMException, IOException {

        SAXBuilder builder = newSaxBuilder();
        // The payload is buffered so that the unchanged branches can still write the original
        // bytes after parsing has used the stream.
        byte[] filePayload = IOUtils.toByteArray(zipIn);
        Document document = builder.build(new ByteArrayInputStream(filePayload));

        Element rootNode = document.getRootElement();
        if (!rootElementName.equals(rootNode.getName())) {
            zipOut.putNextEntry(zipEntry);
            zipOut.write(filePayload);
            return;
        }

        Element defaultFaultRuleElement = rootNode.getChild("defaultFaultRule", rootNode.getNamespace());
        if (defaultFaultRuleElement == null) {
            zipOut.putNextEntry(zipEntry);
            zipOut.write(filePayload);
            return;
        }

        Element stepsElement = defaultFaultRuleElement.getChild("steps", rootNode.getNamespace());
        if (stepsElement == null) {
            zipOut.putNextEntry(zipEntry);
            zipOut.write(filePayload);
            return;
        }

        List<Element> stepElementList = stepsElement.getChildren("step", rootNode.getNamespace());
        if (CollectionUtils.isEmpty(stepElementList)) {
            zipOut.putNextEntry(zipEntry);
            zipOut.write(filePayload);
            return;
        }

        boolean hasNotGarravanPolicyNames = false;
        for (Element stepElement : stepElementList) {
            Element policyNameElement = stepElement.getChild("policy_name", rootNode.getNamespace());
            if (!policyNames.contains(policyNameElement.getValue())) {
                hasNotGarravanPolicyNames = true;
            }
        }

        if (hasNotGarravanPolicyNames) {
            zipOut.putNextEntry(zipEntry);
            zipOut.write(filePayload);
            return;
        }

        // The rule is removed only when all its steps are Garravan steps, and only then is the
        // file written again in pretty-printed form.
        rootNode.removeContent(defaultFaultRuleElement);

        writeNewXmlFile(zipEntry.getName(), zipOut, document);
    }

    /**
     * Adds a defaultFaultRule running policyNames[0] as sequence 1 and policyNames[1] as sequence
     * 2, so the list needs at least two names. When a defaultFaultRule already exists nothing is
     * added, but the file is still written again pretty-printed.
     */
    private void addGarravanDataToApiProxyEndpointOrTargetFile(String rootElementName,
                                                            List<String> policyNames,
                                                            ZipInputStream zipIn,
                                                            ZipOutputStream zipOut,
                                                            ZipEntry zipEntry) throws JDOMException, IOException {

        SAXBuilder builder = newSaxBuilder();
        byte[] filePayload = IOUtils.toByteArray(zipIn);
        Document document = builder.build(new ByteArrayInputStream(filePayload));

        Element rootNode = document.getRootElement();
        if (!rootElementName.equals(rootNode.getName())) {
            zipOut.putNextEntry(zipEntry);
            zipOut.write(filePayload);
            return;
        }

        Element defaultFaultRuleElement = rootNode.getChild("defaultFaultRule", rootNode.getNamespace());
        if (defaultFaultRuleElement == null) {
            defaultFaultRuleElement = new Element("defaultFaultRule");
            // Fixed rule name and alwaysEnforce flag. The condition of each step is a single
            // space.
            defaultFaultRuleElement.addContent(new Element("name").setText("defaultfaultRule"));
            defaultFaultRuleElement.addContent(new Element("alwaysEnforce").setText("true"));

            Element steps = new Element("steps");

            Element step1 = new Element("step");
            // getChildren is live, so adding to it adds the child to the step element.
            step1.getChildren().add(new Element("policy_name").setText(policyNames.get(0)));
            step1.getChildren().add(new Element("condition").setText(" "));
            step1.getChildren().add(new Element("sequence").setText("1"));

            Element step2 = new Element("step");
            step2.getChildren().add(new Element("policy_name").setText(policyNames.get(1)));
            step2.getChildren().add(new Element("condition").setText(" "));
            step2.getChildren().add(new Element("sequence").setText("2"));

            steps.getChildren().add(step1);
            steps.getChildren().add(step2);

            defaultFaultRuleElement.addContent(steps);

            Element faultRulesElement = rootNode.getChild("faultRules", rootNode.getNamespace());
            if (faultRulesElement == null) {
                rootNode.addContent(defaultFaultRuleElement);
            } else {
                // indexOf counts all content, including whitespace text nodes. Adding one places
                // the new rule directly after faultRules.
                rootNode.addContent(rootNode.indexOf(faultRulesElement) + 1, defaultFaultRuleElement);
            }
        }

        writeNewXmlFile(zipEntry.getName(), zipOut, document);
    }

    /**
     * Adds a policy element for each Garravan policy not yet listed, then file resources for the
     * resources of only those new policies. It writes the entry and returns true only if the
     * serialized document changed. On false nothing is written, and the caller copies the original
     * bytes.
     */
    private boolean addGarravanPoliciesAndResourcesToMainFile(List<GarravanPolicy> garravanPolicies,
                                                           String mainFileName,
                                                           byte[] payload,
                                                           ZipOutputStream zipOut) throws IOException, JDOMException {

        Document document = buildXml(payload);

        // Both snapshots go through the same pretty-printer, so only real edits, not layout
        // differences in the source, count as a change.
        String initialFileContent = documentToString(document);

        Element rootNode = document.getRootElement();

        Element policiesElement = rootNode.getChild("policies", rootNode.getNamespace());
        if (policiesElement == null) {
            policiesElement = new Element("policies", rootNode.getNamespace());
            rootNode.addContent(policiesElement);
        }

        // Existing policies are matched by element text. A listed policy is skipped along with its
        // resources, even if those resource elements are missing.
        List<String> existingPoliciesOrResources = policiesElement.getChildren("policy", rootNode.getNamespace()).stream()
                .map(Element::getText)
                .toList();

        List<GarravanPolicy.Resource> resources = new ArrayList<>();

        for (GarravanPolicy garravanPolicy : garravanPolicies) {
            if (existingPoliciesOrResources.contains(garravanPolicy.getName())) {
                continue;
            }

            Element garravanPolicyElement = new Element("policy", rootNode.getNamespace());
            garravanPolicyElement.setAttribute("type", garravanPolicy.getType());
            garravanPolicyElement.setText(garravanPolicy.getName());
            policiesElement.addContent(garravanPolicyElement);

            resources.addAll(garravanPolicy.getResources());
        }

        if (!resources.isEmpty()) {
            Element fileResourcesElement = rootNode.getChild("fileResources", rootNode.getNamespace());
            if (fileResourcesElement == null) {
                fileResourcesElement = new Element("fileResources", rootNode.getNamespace());
                rootNode.addContent(fileResourcesElement);
            }

            // Resource elements are appended without checking for ones that already exist. The
            // policy test above is the only guard.
            for (GarravanPolicy.Resource resource : resources) {
                Element fileResource = new Element("fileResource", rootNode.getNamespace());
                fileResource.setAttribute("type", resource.getExtension());
                fileResource.setText(resource.getName());
                fileResourcesElement.addContent(fileResource);
            }
        }

        String updatedFileContent = documentToString(document);

        if (!initialFileContent.equals(updatedFileContent)) {
            writeNewXmlFile(mainFileName, zipOut, document);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Makes sure the path postFlow, response, steps exists under the endpoint root. It sets the
     * condition of existing steps that name a Garravan policy and appends steps for the rest. A
     * root with another name returns false before writing, so the caller copies the original
     * entry.
     */
    private boolean addGarravanPoliciesDataToApiProxyEndpointIfNecessary(String rootElementName,
                                                                      List<GarravanPolicy> garravanPolicies,
                                                                      byte[] payload,
                                                                      ZipOutputStream zipOut,
                                                                      ZipEntry zipEntry) throws JDOMException, IOException {

        SAXBuilder builder = newSaxBuilder();
        Document document = builder.build(new ByteArrayInputStream(payload));

        String initialFileContent = documentToString(document);

        Element rootNode = document.getRootElement();
        if (!rootElementName.equals(rootNode.getName())) {
            return false;
        }

        Element postFlow = rootNode.getChild("postFlow", rootNode.getNamespace());
        if (postFlow == null) {
            postFlow = new Element("postFlow", rootNode.getNamespace());
            rootNode.addContent(postFlow);
        }

        Element response = postFlow.getChild("response", rootNode.getNamespace());
        if (response == null) {
            response = new Element("response", rootNode.getNamespace());
            postFlow.addContent(response);
        }

        Element steps = response.getChild("steps", rootNode.getNamespace());
        if (steps == null) {
            steps = new Element("steps", rootNode.getNamespace());
            response.addContent(steps);
        }

        // Policies are removed from this map as their steps are found, so only those with no step
        // left in the endpoint get new steps below.
        Map<String, GarravanPolicy> garravanPolicyNameToPolicy = Utils.buildIdToObjectMap(garravanPolicies, GarravanPolicy::getName);

        List<Element> stepElements = steps.getChildren("step", rootNode.getNamespace());

        // New steps continue after the highest sequence seen, not after the step count. With
        // existing sequences 1 and 3 and two new policies, the new steps get 4 and 5.
        int maxStepNumber = 0;

        for (Element stepElement : stepElements) {

            Element policyNameElement = stepElement.getChild("policy_name", rootNode.getNamespace());
            String policyName = policyNameElement != null ? policyNameElement.getValue() : null;

            Element sequenceElement = stepElement.getChild("sequence", rootNode.getNamespace());
            // The sequence text is parsed with Integer.valueOf. Non-numeric text throws
            // NumberFormatException, which the caller wraps in ApplicationModelException. A step
            // with no sequence counts as 0.
            int sequence = sequenceElement != null ? Integer.valueOf(sequenceElement.getValue()) : 0;

            if (sequence > maxStepNumber) {
                maxStepNumber = sequence;
            }

            GarravanPolicy garravanPolicy = garravanPolicyNameToPolicy.remove(policyName);
            if (garravanPolicy != null) {
                Element conditionElement = stepElement.getChild("condition", rootNode.getNamespace());
                if (conditionElement == null) {
                    conditionElement = new Element("condition", rootNode.getNamespace());
                    stepElement.addContent(conditionElement);
                }
                // The condition of an existing Garravan step is overwritten, so a changed policy
                // condition is applied again on each call.
                conditionElement.setText(garravanPolicy.getCondition());
            }
        }

        for (GarravanPolicy garravanPolicy : garravanPolicyNameToPolicy.values()) {
            maxStepNumber += 1;

            Element step = new Element("step", rootNode.getNamespace());
            step.getChildren().add(new Element("policy_name", rootNode.getNamespace()).setText(garravanPolicy.getName()));
            // A null policy condition becomes an empty condition element.
            step.getChildren().add(new Element("condition", rootNode.getNamespace()).setText(garravanPolicy.getCondition() != null ? garravanPolicy.getCondition() : ""));
            step.getChildren().add(new Element("sequence", rootNode.getNamespace()).setText(String.valueOf(maxStepNumber)));

            steps.addContent(step);
        }

        String updatedFileContent = documentToString(document);

        // The document is written only when its serialized text differs from the text before the
        // edits, so a bundle already in line is left alone.
        if (!initialFileContent.equals(updatedFileContent)) {
            writeNewXmlFile(zipEntry.getName(), zipOut, document);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Detaches every proxy post-flow response step whose policy_name is in policyNames. Each early
     * return, when some level of postFlow, response or steps is missing, copies the original
     * bytes. For steps RaiseFault and GarravanPreparePayload, only the second is removed.
     */
    private void deletePostFlowGarravanPolicies(String rootElementName,
                                             List<String> policyNames,
                                             ZipInputStream zipIn,
                                             ZipOutputStream zipOut,
                                             ZipEntry zipEntry) throws JDOMException, IOException {

        SAXBuilder builder = newSaxBuilder();
        byte[] filePayload = IOUtils.toByteArray(zipIn);
        Document document = builder.build(new ByteArrayInputStream(filePayload));

        Element rootNode = document.getRootElement();
        if (!rootElementName.equals(rootNode.getName())) {
            zipOut.putNextEntry(zipEntry);
            zipOut.write(filePayload);
            return;
        }

        Element postFlowElement = rootNode.getChild("postFlow", rootNode.getNamespace());
        if (postFlowElement == null) {
            zipOut.putNextEntry(zipEntry);
            zipOut.write(filePayload);
            return;
        }

        Element responseElement = postFlowElement.getChild("response", rootNode.getNamespace());
        if (responseElement == null) {
            zipOut.putNextEntry(zipEntry);
            zipOut.write(filePayload);
            return;
        }

        Element stepsElement = responseElement.getChild("steps", rootNode.getNamespace());
        if (stepsElement == null) {
            zipOut.putNextEntry(zipEntry);
            zipOut.write(filePayload);
            return;
        }

        List<Element> stepElementList = stepsElement.getChildren("step", rootNode.getNamespace());
        if (CollectionUtils.isEmpty(stepElementList)) {
            zipOut.putNextEntry(zipEntry);
            zipOut.write(filePayload);
            return;
        }

        boolean hasNotGarravanPolicies = false;
        List<Element> garravanStepElements = new ArrayList<>();
        for (Element stepElement : stepElementList) {
            Element policyNameElement = stepElement.getChild("policy_name", rootNode.getNamespace());
            if (policyNames.contains(policyNameElement.getValue())) {
                garravanStepElements.add(stepElement);
            } else {
                hasNotGarravanPolicies = true;
            }
        }

        // Steps are collected first and detached afterwards, because detaching while iterating the
        // live getChildren list would change it during the loop.
        for (Element garravanStepElement : garravanStepElements) {
            garravanStepElement.detach();
        }

        // When every response step was a Garravan step, the whole response element goes too. The
        // postFlow element is kept even if it becomes empty.
        if (!hasNotGarravanPolicies) {
            responseElement.detach();
        }

        writeNewXmlFile(zipEntry.getName(), zipOut, document);
    }

    /**
     * Reads the whole resource into one new entry and closes it, so calls can follow one another
     * after the copy loop has ended.
     */
    private void addFileToArchive(Resource file,
                                  String fileName,
                                  ZipOutputStream zipOut) throws IOException {
        ZipEntry e = new ZipEntry(fileName);
        zipOut.putNextEntry(e);

        zipOut.write(IOUtils.toByteArray(file.getInputStream()));
        zipOut.closeEntry();
    }

    /**
     * Same as the Resource variant, but for content already in memory.
     */
    private void addFileToArchive(byte[] payload,
                                  String fileName,
                                  ZipOutputStream zipOut) throws IOException {
        ZipEntry e = new ZipEntry(fileName);
        zipOut.putNextEntry(e);

        zipOut.write(payload);
        zipOut.closeEntry();
    }

    // parser that does not resolve external entities
    private static SAXBuilder newSaxBuilder() {
        SAXBuilder builder = new SAXBuilder();
        // Every JDOM parse in this class goes through this builder. The XmlMapper read in
        // parseApiProxyMetadata does not.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return builder;
    }

    /**
     * Consumes the rest of the current zip entry, decoded as UTF-8, so the caller must not read
     * that entry again.
     */
    private Document buildXml(ZipInputStream zipIn) throws IOException, JDOMException {
        String mainXmlFile = IOUtils.toString(zipIn, UTF_8);
        SAXBuilder builder = newSaxBuilder();
        return builder.build(new ByteArrayInputStream(mainXmlFile.getBytes(UTF_8)));
    }

    /**
     * new String(content) decodes with the platform default charset, and the text is then encoded
     * to UTF-8 for parsing, while the stream variant decodes as UTF-8.
     */
    private Document buildXml(byte[] content) throws IOException, JDOMException {
        String xmlFileContent = new String(content);
        SAXBuilder builder = newSaxBuilder();
        return builder.build(new ByteArrayInputStream(xmlFileContent.getBytes(UTF_8)));
    }

    /**
     * Opens the entry but does not close it. Each caller's loop calls zipOut.closeEntry after
     * this, before moving to the next entry.
     */
    private void writeNewXmlFile(String mainFileName, ZipOutputStream zipOut, Document document) throws IOException {
        String mainXmlFile = documentToString(document);
        zipOut.putNextEntry(new ZipEntry(mainFileName));
        zipOut.write(mainXmlFile.getBytes(UTF_8));
    }

    /**
     * Pretty format reindents and trims whitespace, so every file written through here is laid out
     * differently from the source. The same output is used for change detection.
     */
    private String documentToString(Document document) {
        XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
        return xmlOutputter.outputString(document);
    }

    /**
     * basePathUrl is null when the bundle has no proxy endpoint entry or its base path is missing
     * or empty.
     */
    public record ParsedApiProxyData(
            String basePathUrl,
            boolean hasGarravanPolicies
    ) {

    }

    /**
     * A non-static inner class holding the old name and title. replaceNameAndBasePath searches for
     * them as literal text in the main file and the documentation.
     */
    @AllArgsConstructor
    @Getter
    @Setter
    private class ApiProxyMetadata {

        private String name;
        private String title;

    }
}
