/*
 * Part of the OpenAI stand-in: writes the iFlow documentation a model would, as the five-field JSON
 * the program's documentation parser reads, from the iFlow XML (BPMN) the prompt carries.
 */
package standin.openai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.http.Exchanges;

import tools.jackson.databind.node.ObjectNode;

/**
 * Reads the participants, message flows (adapters), steps and exception subprocesses of the iFlow
 * XML and describes them in the fields purpose, flowOverview, externalSystems,
 * processingLogicAndTransformations and errorHandling.
 */
final class IflowDocumentationWriter {

    /**
     * What precedes the iFlow content in the documentation prompt.
     */
    static final String CONTENT_MARKER = "iFlow content:";

    private static final String PREFIX = "<(?:[\\w.-]+:)?";
    private static final Pattern PARTICIPANT = Pattern.compile(PREFIX + "participant\\b([^>]*)>");
    private static final Pattern MESSAGE_FLOW = Pattern.compile(PREFIX + "messageFlow\\b([^>]*?)(?:/>|>(.*?)</(?:[\\w.-]+:)?messageFlow>)", Pattern.DOTALL);
    private static final Pattern SUB_PROCESS = Pattern.compile(PREFIX + "subProcess\\b([^>]*)>(.*?)</(?:[\\w.-]+:)?subProcess>", Pattern.DOTALL);
    private static final Pattern STEP = Pattern.compile(
        PREFIX + "(startEvent|endEvent|callActivity|serviceTask|exclusiveGateway|parallelGateway)\\b([^>]*?)(?:/>|>(.*?)</(?:[\\w.-]+:)?\\1>)",
        Pattern.DOTALL);

    private IflowDocumentationWriter() {
    }

    /**
     * The documentation JSON of the iFlow content; content without an iFlow model gives a purpose
     * saying so and empty lists.
     */
    static String document(String content) {
        // Unlike a language model, this writer reads the XML with regular expressions and always
        // gives the same JSON for the same content. Element and attribute names are matched with
        // any namespace prefix. Only the five named XML entities are unescaped; numeric character
        // references stay as written.
        Map<String, String> participantNames = new LinkedHashMap<>();
        Map<String, String> participantTypes = new LinkedHashMap<>();
        List<String> processes = new ArrayList<>();
        Matcher participant = PARTICIPANT.matcher(content);
        while (participant.find()) {
            String attributes = participant.group(1);
            String type = attribute(attributes, "ifl:type");
            if ("IntegrationProcess".equals(type)) {
                processes.add(attribute(attributes, "name"));
            } else {
                participantNames.put(attribute(attributes, "id"), attribute(attributes, "name"));
                participantTypes.put(attribute(attributes, "id"), type);
            }
        }

        List<String> externalSystems = new ArrayList<>();
        List<String> senders = new ArrayList<>();
        List<String> receivers = new ArrayList<>();
        Matcher flow = MESSAGE_FLOW.matcher(content);
        while (flow.find()) {
            String adapter = property(flow.group(2), "ComponentType");
            String source = attribute(flow.group(1), "sourceRef");
            String target = attribute(flow.group(1), "targetRef");
            String system = participantNames.containsKey(source) ? source : target;
            if (!participantNames.containsKey(system)) {
                continue;
            }
            boolean sender = system.equals(source);
            (sender ? senders : receivers).add(participantNames.get(system));
            externalSystems.add(String.format("%s (%s) %s the %s adapter \"%s\"", participantNames.get(system),
                sender ? "sender" : "receiver", sender ? "sends through" : "is called through",
                adapter.isEmpty() ? "unnamed" : adapter, attribute(flow.group(1), "name")));
        }

        List<String> errorHandling = new ArrayList<>();
        Matcher subProcess = SUB_PROCESS.matcher(content);
        while (subProcess.find()) {
            if (subProcess.group(2).contains("errorEventDefinition")) {
                List<String> steps = steps(subProcess.group(2), null);
                errorHandling.add(String.format("Exception subprocess \"%s\" handles errors%s", attribute(subProcess.group(1), "name"),
                    steps.isEmpty() ? "" : " with the steps " + String.join(", ", steps)));
            }
        }

        List<String> processing = new ArrayList<>();
        List<String> overview = steps(SUB_PROCESS.matcher(content).replaceAll(""), processing);
        ObjectNode documentation = Exchanges.JSON.createObjectNode();
        documentation.put("purpose", processes.isEmpty() && overview.isEmpty()
            ? "The given content holds no iFlow model to document."
            : String.format("The integration process %s receives messages from %s and passes them on to %s in %d steps.",
                processes.isEmpty() ? "of the iFlow" : "\"" + String.join("\", \"", processes) + "\"",
                senders.isEmpty() ? "no sender system" : String.join(", ", senders),
                receivers.isEmpty() ? "no receiver system" : String.join(", ", receivers), overview.size()));
        documentation.set("flowOverview", Exchanges.JSON.valueToTree(overview));
        documentation.set("externalSystems", Exchanges.JSON.valueToTree(externalSystems));
        documentation.set("processingLogicAndTransformations", Exchanges.JSON.valueToTree(processing));
        documentation.set("errorHandling", Exchanges.JSON.valueToTree(errorHandling));
        return documentation.toString();
    }

    /**
     * The named steps of the XML in their order; the processing steps (call activities and service
     * tasks) also go to processing when it is given.
     */
    private static List<String> steps(String xml, List<String> processing) {
        List<String> steps = new ArrayList<>();
        Matcher step = STEP.matcher(xml);
        while (step.find()) {
            String name = attribute(step.group(2), "name");
            String activityType = property(step.group(3), "activityType");
            String kind = activityType.isEmpty() ? step.group(1) : activityType;
            steps.add(name.isEmpty() ? kind : name + " (" + kind + ")");
            if (processing != null && !activityType.isEmpty()) {
                String detail = property(step.group(3), "mappinguri") + property(step.group(3), "script");
                processing.add(String.format("%s: %s step%s", name.isEmpty() ? kind : name, activityType,
                    detail.isEmpty() ? "" : " using " + detail));
            }
        }
        return steps;
    }

    private static String attribute(String attributes, String name) {
        Matcher value = Pattern.compile("(?<![\\w:])" + Pattern.quote(name) + "=\"([^\"]*)\"").matcher(attributes);
        return value.find() ? unescape(value.group(1)) : "";
    }

    /**
     * The value of an ifl:property (key and value elements) in the XML, "" when it has none.
     */
    private static String property(String xml, String key) {
        if (xml == null) {
            return "";
        }
        Matcher value = Pattern.compile("<key>" + Pattern.quote(key) + "</key>\\s*<value>([^<]*)</value>").matcher(xml);
        return value.find() ? unescape(value.group(1)) : "";
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
