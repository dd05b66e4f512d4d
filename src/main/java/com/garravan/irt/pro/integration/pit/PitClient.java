/*
 * Drives a remote OData service over HTTP to build an integration test: it creates a comparator
 * and a test case, creates message-key datasets for integration objects, links datasets and
 * integrated configurations to the test case, and starts extractor jobs. Each public method builds
 * a URI from the Agent's protocol, host and port, fills a JSON text template by plain string
 * replacement, and passes the body to one shared send path that adds Basic authentication and
 * accepts only 2xx replies. The comparator and the datasets that later bodies refer to by name or
 * id are the ones made by the earlier calls in this class. Any failure is logged and rethrown as
 * ApplicationException.
 */
package com.garravan.irt.pro.integration.pit;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPatch;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

import tools.jackson.databind.ObjectMapper;

@Service
@Slf4j
public class PitClient {

    private static final String INTEGRATED_CONFIGURATIONS = "IntegratedConfigurations(from_party='${fromParty}',from_service='${fromService}',interface_namespace='${interfaceNamespace}',interface_name='${interfaceName}',to_party='${toParty}',to_service='${toService}',system_id='${systemId}')";

    /**
     * Comparator named "<testCaseName>_comparator" with an empty XPATH correlation and three
     * enabled modules without exceptions, run in the order header, payload, attachment at
     * positions 1 to 3. createTestCase and updateTestCase bind to it by that same derived name, so
     * the suffix has to match in all three templates.
     */
    private static final String CREATE_COMPARATORS_BODY = """
            {
                "@odata.type": "#com.sap.aii.pit.odata.Comparator",
                "@odata.id": "Comparators(comparator_name='${testCaseName}_comparator')",
                "comparator_name@odata.type": "String",
                "comparator_name": "${testCaseName}_comparator",
                "correlation@odata.type": "String",
                "correlation": "",
                "correlation_type@odata.type": "String",
                "correlation_type": "XPATH",
                "ComparatorModules": [
                    {
                        "module_name@odata.type": "String",
                        "module_name": "HeaderComparator",
                        "module_type@odata.type": "String",
                        "module_type": "HEADER",
                        "position@odata.type": "Int32",
                        "position": 1,
                        "is_enabled@odata.type": "Boolean",
                        "is_enabled": true,
                        "ComparatorExceptions": []
                    },
                    {
                        "module_name@odata.type": "String",
                        "module_name": "PayloadComparator",
                        "module_type@odata.type": "String",
                        "module_type": "PAYLOAD",
                        "position@odata.type": "Int32",
                        "position": 2,
                        "is_enabled@odata.type": "Boolean",
                        "is_enabled": true,
                        "ComparatorExceptions": []
                    },
                    {
                        "module_name@odata.type": "String",
                        "module_name": "AttachmentComparator",
                        "module_type@odata.type": "String",
                        "module_type": "ATTACHMENT",
                        "position@odata.type": "Int32",
                        "position": 3,
                        "is_enabled@odata.type": "Boolean",
                        "is_enabled": true,
                        "ComparatorExceptions": []
                    }
                ]
            }""";

    /**
     * Minimal async test case of type PI, bound to its comparator and to one test system with
     * installation type AEX. It holds no datasets or configurations until updateTestCase or
     * attachTestDataset adds them.
     */
    private static final String CREATE_TEST_CASES = """
            {
                "@odata.type": "#com.sap.aii.pit.odata.TestCase",
                "@odata.id": "TestCases(name='${testCaseName}')",
                "name@odata.type": "String",
                "name": "${testCaseName}",
                "description@odata.type": "String",
                "description": null,
                "type@odata.type": "String",
                "type": "PI",
                "communication_pattern@odata.type": "String",
                "communication_pattern": "Async",
                "Comparators@odata.bind": "Comparators(comparator_name='${testCaseName}_comparator')",
                "TestSystems@odata.bind": [
                    "TestSystems(system_id='${systemId}',installation_type='AEX')"
                ]
            }""";

    /**
     * Full test case sent by PUT, so it restates every field of the create body. Unlike the other
     * placeholders, ${integratedConfigurations} and ${testDataSets} sit outside quotes because
     * they take whole JSON arrays built in updateTestCase. The \s escapes keep a trailing space
     * that a text block would otherwise strip.
     */
    private static final String UPDATE_TEST_CASE = """
            { \s
               "@odata.type":"#com.sap.aii.pit.odata.TestCase",
               "@odata.id":"TestCases(name='${testCaseName}')",
               "name@odata.type":"String",
               "name":"${testCaseName}",
               "description@odata.type":"String",
               "description":"",
               "type@odata.type":"String",
               "type":"PI",
               "communication_pattern@odata.type":"String",
               "communication_pattern":"Async",
               "IntegratedConfigurationsBoth":${integratedConfigurations},
               "Comparators@odata.bind":"Comparators(comparator_name='${testCaseName}_comparator')",
               "TestSystems@odata.bind":[ \s
                  "TestSystems(system_id='${systemId}',installation_type='AEX')"
               ],
               "TestDataSets@odata.bind":${testDataSets}
            }""";

    /**
     * Bind target for one dataset; updateTestCase turns each id into one of these, e.g. id d1
     * gives TestDataSets(dataset_id='d1').
     */
    private static final String TEST_DATA_SET_ITEM = "TestDataSets(dataset_id='${datasetId}')";

    private static final String INTEGRATED_CONFIGURATION_ITEM = """
            { \s
                     "@odata.type":"#com.sap.aii.pit.odata.IntegratedConfiguration",
                     "@odata.id":"${integratedConfigurations}",
                     "from_party@odata.type":"String",
                     "from_party":"${fromParty}",
                     "from_service@odata.type":"String",
                     "from_service":"${fromService}",
                     "to_party@odata.type":"String",
                     "to_party":"${toParty}",
                     "to_service@odata.type":"String",
                     "to_service":"${toService}",
                     "interface_name@odata.type":"String",
                     "interface_name":"${interfaceName}",
                     "interface_namespace@odata.type":"String",
                     "interface_namespace":"${interfaceNamespace}",
                     "system_id@odata.type":"String",
                     "system_id":"${systemId}",
                     "is_sensitiv@odata.type":"Boolean",
                     "is_sensitiv":false,
                     "TestSystems@odata.bind":"TestSystems(system_id='${systemId}',installation_type='AEX')"
                  }""";

    /**
     * Dataset that selects messages by key within a time window, with count fixed at 1000 and key
     * format AE. ${dateFrom} and ${dateTo} are inserted inside quotes exactly as given, so callers
     * pass text already in DateTimeOffset form; ${messageKeys} is unquoted and receives a JSON
     * array; the dataset binds to a single integrated configuration key.
     */
    private static final String CREATE_TEST_DATA_SET = """
            {
                "@odata.type": "#com.sap.aii.pit.odata.TestDataSet",
                "@odata.id": "TestDataSets(dataset_id='${datasetId}')",
                "dataset_id@odata.type": "String",
                "dataset_id": "${datasetId}",
                "name@odata.type": "String",
                "name": "${datasetName}",
                "description@odata.type": "String",
                "date_from@odata.type": "DateTimeOffset",
                "date_from": "${dateFrom}",
                "date_to@odata.type": "DateTimeOffset",
                "date_to": "${dateTo}",
                "count@odata.type": "Int32",
                "count": 1000,
                "message_key_format@odata.type": "String",
                "message_key_format": "AE",
                "message_keys@odata.type": "#Collection(Edm.message_keys)",
                "message_keys": ${messageKeys},
                "IntegratedConfigurations@odata.bind": "${integratedConfigurations}"
            }""";

    /**
     * PATCH body whose only content is the binding of one dataset to an existing test case.
     */
    private static final String ATTACH_TEST_DATA_SET = """
            {
                "@odata.type": "#com.sap.aii.pit.odata.TestCase",
                "TestDataSets@odata.bind": [
                    "TestDataSets(dataset_id='${datasetId}')"
                ]
            }""";

    /**
     * Parses getTestCase replies and also produces the JSON-escaped strings and arrays that are
     * spliced into the templates.
     */
    private final ObjectMapper jsonObjectMapper;
    /**
     * Bean that supplies the HttpClient; a client is requested on every call rather than kept in a
     * field.
     */
    private final HttpClientsFactory httpClientsFactory;

    public PitClient(@Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
                     @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory) {
        this.jsonObjectMapper = jsonObjectMapper;
        this.httpClientsFactory = httpClientsFactory;
    }

    /**
     * Reads one test case by name. The reply handler returns null on 404, so callers can tell an
     * absent test case from an error, parses a 2xx body into a generic Object (a map for a JSON
     * object), and throws with the reply body for any other status.
     */
    public Object getTestCase(Agent agent, String testCaseName) {
        log.debug("#getTestCase(Agent agent, String testCaseName): {}, {}", agent, testCaseName);
        try {
            // The name is placed between the single quotes of the OData key as given.
            URI uri = UriComponentsBuilder
                .newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path(String.format("pitodata/PitOData.svc/v1/TestCases(name='%s')", testCaseName))
                .build()
                .toUri();

            HttpGet httpGet = new HttpGet(uri);

            HttpClient httpClient = httpClientsFactory.createHttpClient();
            httpGet.addHeader(createBasicAuthHeader(agent));

            // The handler form of execute lets the client consume the response and release the
            // connection once the lambda returns.
            return httpClient.execute(httpGet, response -> {
                if (response.getCode() == 404) {
                    return null;
                }
                if (response.getCode() >= 200 && response.getCode() < 300) {
                    return jsonObjectMapper.readValue(response.getEntity().getContent(), Object.class);
                } else {
                    throw new ApplicationException(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
                }
            });
        } catch (Exception ex) {
            log.error("Couldn't get test case: " + ex.getMessage(), ex);
            throw new ApplicationException("Couldn't get test case: " + ex.getMessage(), ex);
        }
    }

    /**
     * Creates the comparator that the test case binds to; its name is derived only from
     * testCaseName, so this call and createTestCase must receive the same name.
     */
    public void createComparators(Agent agent, String testCaseName) {
        log.debug("#createComparators(Agent agent, String testCaseName): {}, {}", agent, testCaseName);
        try {
            URI uri = UriComponentsBuilder
                .newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path("/pitodata/PitOData.svc/v1/Comparators")
                .build()
                .toUri();

            String body = CREATE_COMPARATORS_BODY
                .replace("${testCaseName}", testCaseName);

            executePost(agent, uri, body);
        } catch (Exception ex) {
            log.error("Couldn't create comparators: " + ex.getMessage(), ex);
            throw new ApplicationException("Couldn't create comparators: " + ex.getMessage(), ex);
        }
    }

    /**
     * Creates an empty test case on one test system; its body binds
     * Comparators(comparator_name='<name>_comparator'), which createComparators makes under the
     * same name.
     */
    public void createTestCase(Agent agent, String testCaseName, String testSystemId) {
        log.debug("#createTestCase(Agent agent, String testCaseName, String testSystemId): {}, {}, {}", agent, testCaseName, testSystemId);
        try {
            URI uri = UriComponentsBuilder
                .newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path("/pitodata/PitOData.svc/v1/TestCases")
                .build()
                .toUri();

            String body = CREATE_TEST_CASES
                .replace("${testCaseName}", testCaseName)
                .replace("${systemId}", testSystemId);

            executePost(agent, uri, body);
        } catch (Exception ex) {
            log.error("Couldn't create test case: " + ex.getMessage(), ex);
            throw new ApplicationException("Couldn't create test case: " + ex.getMessage(), ex);
        }
    }

    /**
     * Replaces the whole test case by PUT, setting its datasets and its inline integrated
     * configurations in one body. The current test case is not read first, so the arguments alone
     * decide which datasets and configurations are sent.
     */
    public void updateTestCase(Agent agent,
                               String testCaseName,
                               Set<IntegrationObject> integrationObjects,
                               List<String> datasetIds,
                               String testSystemId) {
        log.debug("#updateTestCase(Agent agent, String testCaseName, Set<IntegrationObject> integrationObjects, List<String> datasetIds, String testSystemId): {}, {}, {}, {}, {}", agent, testCaseName, integrationObjects, datasetIds, testSystemId);
        try {
            URI uri = UriComponentsBuilder
                .newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path(String.format("/pitodata/PitOData.svc/v1/TestCases(name='%s')", testCaseName))
                .build()
                .toUri();

            List<String> datasetItems = new ArrayList<>();
            for (String datasetId : datasetIds) {
                datasetItems.add(TEST_DATA_SET_ITEM
                    .replace("${datasetId}", datasetId));
            }

            // Jackson writes the list as a JSON array of strings, e.g. ids d1 and d2 give
            // ["TestDataSets(dataset_id='d1')","TestDataSets(dataset_id='d2')"], and an empty list
            // gives [].
            String datasetItemsJson = jsonObjectMapper.writeValueAsString(datasetItems);

            // Built by hand because each item is already JSON text; every item is followed by a
            // newline and a comma.
            StringBuilder integratedConfigurationsBoth = new StringBuilder("[");

            for (IntegrationObject integrationObject : integrationObjects) {
                // The header supplies both the encoded key for @odata.id and the raw values for
                // the item's readable fields.
                ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                MessageHeaderID header = proIntegrationObjectData.getHeader();
                String integrationConfigurationItem = INTEGRATED_CONFIGURATION_ITEM
                    .replace("${integratedConfigurations}", getIntegratedConfigurations(proIntegrationObjectData, testSystemId))
                    .replace("${fromParty}", header.getSenderPartyID())
                    .replace("${fromService}", header.getSenderComponentID())
                    .replace("${interfaceNamespace}", header.getInterfaceNamespace())
                    .replace("${interfaceName}", header.getInterfaceName())
                    .replace("${toParty}", header.getReceiverPartyID())
                    .replace("${toService}", header.getReceiverComponentID())
                    .replace("${systemId}", testSystemId);

                // With items A and B the builder reads "[A\n,B\n," and the step below turns it
                // into "[A\n,B\n]".
                integratedConfigurationsBoth.append(String.format("%s\n,", integrationConfigurationItem));
            }

            // the trailing comma after the last item becomes the closing bracket
            int lastIndexOfComma = integratedConfigurationsBoth.lastIndexOf(",");
            // An empty set leaves only "[", which has no comma, so the bracket is appended to give
            // []. Searching from the end matters because the items themselves contain commas.
            if (lastIndexOfComma >= 0) {
                integratedConfigurationsBoth
                        .replace(lastIndexOfComma, lastIndexOfComma + 1, "]");
            } else {
                integratedConfigurationsBoth.append("]");
            }

            // String.replace accepts the StringBuilder as a CharSequence. ${systemId} is replaced
            // after the items are inserted; the items already had their own ${systemId} filled, so
            // only the template's test-system binding changes here.
            String body = UPDATE_TEST_CASE
                .replace("${testCaseName}", testCaseName)
                .replace("${integratedConfigurations}", integratedConfigurationsBoth)
                .replace("${systemId}", testSystemId)
                .replace("${testDataSets}", datasetItemsJson);

            executePut(agent, uri, body);
        } catch (Exception ex) {
            log.error("Couldn't create test case: " + ex.getMessage(), ex);
            throw new ApplicationException("Couldn't create test case: " + ex.getMessage(), ex);
        }
    }

    /**
     * Creates a dataset of up to 1000 messages with the given keys and date range, bound to the
     * integration object's configuration key on the given system. The datasetId given here is the
     * one attachTestDataset, updateTestCase and createExtractorJob use later.
     */
    public void createDataset(
        Agent agent,
        IntegrationObject integrationObject,
        List<String> messageKeys,
        String dateFrom,
        String dateTo,
        String datasetId,
        String testSystemId
    ) {
        log.debug("#createDataset(Agent agent, IntegrationObject integrationObject, List<String> messageKeys, String dateFrom, String dateTo, String datasetId, String testSystemId): {}, {}, {}, {}, {}, {}, {}", agent, integrationObject, messageKeys, dateFrom, dateTo, datasetId, testSystemId);
        try {
            URI uri = UriComponentsBuilder
                .newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path("/pitodata/PitOData.svc/v1/TestDataSets")
                .build()
                .toUri();

            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            // The name is JSON-escaped by writing it as a JSON string and stripping the outer
            // quotes, since the template already supplies them: a title Ab"c becomes "Ab\"c
            // dataset" and then Ab\"c dataset. StringUtils.left keeps at most 112 characters of
            // the title; a null title yields null, which String.format prints as "null dataset".
            String body = CREATE_TEST_DATA_SET
                .replace("${datasetId}", datasetId)
                .replace("${datasetName}", StringUtils.unwrap(jsonObjectMapper.writeValueAsString(String.format("%s dataset", StringUtils.left(integrationObject.getEntityTitle(), 112))), '"'))
                .replace("${dateFrom}", dateFrom)
                .replace("${dateTo}", dateTo)
                .replace("${messageKeys}", jsonObjectMapper.writeValueAsString(messageKeys))
                .replace("${integratedConfigurations}", getIntegratedConfigurations(proIntegrationObjectData, testSystemId));

            executePost(agent, uri, body);
        } catch (Exception ex) {
            log.error("Couldn't create dataset: " + ex.getMessage(), ex);
            throw new ApplicationException("Couldn't create dataset: " + ex.getMessage(), ex);
        }
    }

    /**
     * Binds one existing dataset to the test case with PATCH; the body names only that binding and
     * none of the test case's other fields.
     */
    public void attachTestDataset(Agent agent, String testCaseName, String datasetId) {
        log.debug("#attachTestDataset(Agent agent, String testCaseName, String datasetId): {}, {}, {}", agent, testCaseName, datasetId);
        try {
            URI uri = UriComponentsBuilder
                .newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path(String.format("/pitodata/PitOData.svc/v1/TestCases(name='%s')", testCaseName))
                .build()
                .toUri();

            String body = ATTACH_TEST_DATA_SET
                .replace("${datasetId}", datasetId);
            executePatch(agent, uri, body);
        } catch (Exception ex) {
            log.error("Couldn't attach dataset: " + ex.getMessage(), ex);
            throw new ApplicationException("Couldn't attach dataset: " + ex.getMessage(), ex);
        }
    }

    /**
     * Calls the CreateExtractorJob action on one dataset. The action takes no parameters, so the
     * POST body is empty, though executePost still labels it application/json.
     */
    public void createExtractorJob(Agent agent, String datasetId) {
        log.debug("#createExtractorJob(Agent agent, String datasetId): {}, {}", agent, datasetId);
        try {
            URI uri = UriComponentsBuilder
                .newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path(String.format("/pitodata/PitOData.svc/v1/TestDataSets(dataset_id='%s')/com.sap.aii.pit.odata.CreateExtractorJob", datasetId))
                .build()
                .toUri();

            executePost(agent, uri, "");
        } catch (Exception ex) {
            log.error("Couldn't create extractor job: " + ex.getMessage(), ex);
            throw new ApplicationException("Couldn't create extractor job: " + ex.getMessage(), ex);
        }
    }

    /**
     * Joins the agent's user name and its password, after GarravanCipher decrypts it, as user:pw,
     * encodes that in UTF-8 and then Base64, e.g. user:pw gives dXNlcjpwdw==. Decryption runs
     * again for every request.
     */
    private Header createBasicAuthHeader(Agent agent) {
        return new BasicHeader("Authorization", String.format("Basic %s", Base64.getEncoder().encodeToString(
            (agent.getUsername() + ":" + GarravanCipher.create().decrypt(agent.getPassword())).getBytes(StandardCharsets.UTF_8)
        )));
    }

    /**
     * executePost, executePut and executePatch differ only in the request class; each sends the
     * body as application/json through executeHttpMethod.
     */
    private void executePost(Agent agent, URI uri, String body) throws IOException {
        StringEntity entity = new StringEntity(body, ContentType.APPLICATION_JSON);

        HttpPost httpPost = new HttpPost(uri);
        executeHttpMethod(agent, entity, httpPost);
    }

    private void executePut(Agent agent, URI uri, String body) throws IOException {
        StringEntity entity = new StringEntity(body, ContentType.APPLICATION_JSON);

        HttpPut httpPut = new HttpPut(uri);
        executeHttpMethod(agent, entity, httpPut);
    }

    private void executePatch(Agent agent, URI uri, String body) throws IOException {
        StringEntity entity = new StringEntity(body, ContentType.APPLICATION_JSON);

        HttpPatch httpPatch = new HttpPatch(uri);
        executeHttpMethod(agent, entity, httpPatch);
    }

    /**
     * Shared send path: it fetches a client, attaches body and credentials, and treats any 2xx as
     * success while discarding the reply body. Any other status throws ApplicationException
     * carrying the reply body text, which the calling public method's catch wraps again with its
     * own prefix.
     */
    private void executeHttpMethod(Agent agent, StringEntity entity, HttpUriRequest httpRequest) throws IOException {
        HttpClient httpClient = httpClientsFactory.createHttpClient();
        httpRequest.setEntity(entity);
        httpRequest.addHeader(createBasicAuthHeader(agent));
        httpClient.execute(httpRequest, response -> {
            if (response.getCode() >= 200 && response.getCode() < 300) {
                return null;
            } else {
                throw new ApplicationException(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            }
        });
    }

    /**
     * Builds the configuration key by URL-encoding each of the six header values as form data, so
     * a space becomes + and a colon %3A, e.g. urn:a b becomes urn%3Aa+b; systemId is inserted
     * without encoding.
     */
    private String getIntegratedConfigurations(ProIntegrationObjectData proIntegrationObjectData, String systemId) {
        MessageHeaderID header = proIntegrationObjectData.getHeader();

        String senderPartyID;
        try {
            // UTF-8 is a charset every Java runtime must support, so each catch in this method
            // only keeps the raw value as a fallback that is not expected to run.
            senderPartyID = URLEncoder.encode(header.getSenderPartyID(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            senderPartyID = header.getSenderPartyID();
        }

        String senderComponentID;
        try {
            senderComponentID = URLEncoder.encode(header.getSenderComponentID(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            senderComponentID = header.getSenderComponentID();
        }

        String interfaceName;
        try {
            interfaceName = URLEncoder.encode(header.getInterfaceName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            interfaceName = header.getInterfaceName();
        }

        String interfaceNamespace;
        try {
            interfaceNamespace = URLEncoder.encode(header.getInterfaceNamespace(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            interfaceNamespace = header.getInterfaceNamespace();
        }

        String receiverPartyID;
        try {
            receiverPartyID = URLEncoder.encode(header.getReceiverPartyID(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            receiverPartyID = header.getReceiverPartyID();
        }

        String receiverComponentID;
        try {
            receiverComponentID = URLEncoder.encode(header.getReceiverComponentID(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            receiverComponentID = header.getReceiverComponentID();
        }

        // Each placeholder appears once in the key; the result is placed inside quotes by the
        // templates that use it.
        return INTEGRATED_CONFIGURATIONS
            .replace("${fromParty}", senderPartyID)
            .replace("${fromService}", senderComponentID)
            .replace("${interfaceNamespace}", interfaceNamespace)
            .replace("${interfaceName}", interfaceName)
            .replace("${toParty}", receiverPartyID)
            .replace("${toService}", receiverComponentID)
            .replace("${systemId}", systemId);
    }
}
