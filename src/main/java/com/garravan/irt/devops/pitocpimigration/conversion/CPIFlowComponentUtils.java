/*
 * Static factories that build CPIFlowComponent instances for integration flow steps: process
 * calls, idempotent process calls, Groovy scripts, a start timer, content modifiers, custom end
 * events and XSLT mappings. Each one creates a component of the matching CPIComponentType and
 * fills its property map with step-specific settings plus componentVersion, activityType and
 * cmdVariantUri, which fix the step variant. Content modifiers and custom end events share
 * enrichContentModifier. No state is kept; callers such as ModulesReplacementHandler link the
 * returned components into the flow.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.devops.pitocpimigration.config.MigrationScriptCollectionConfig;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CustomEndEventComponent;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;

import java.util.Map;

public class CPIFlowComponentUtils {

    /**
     * Builds a non-looping call to the local process processId; processCallIndex becomes the
     * element index of the new component.
     */
    public static CPIFlowComponent createProcessCallElement(String processId, String name, int processCallIndex) {
        CPIFlowComponent processCall = new CPIFlowComponent(CPIComponentType.PROCESS_CALL);
        processCall.setName(name);
        processCall.setElementIndex(processCallIndex);
        Map<String, Object> processCallProperties = processCall.getProperties();
        processCallProperties.put("processId", processId);
        processCallProperties.put("subActivityType", "NonLoopingProcess");
        processCallProperties.put("componentVersion", "1.0");
        processCallProperties.put("activityType", "ProcessCallElement");
        processCallProperties.put("cmdVariantUri", "ctype::FlowstepVariant/cname::NonLoopingProcess/version::1.0.3");
        return processCall;
    }

    /**
     * Calls processId with skipOnDuplicate set to the string "true", so a message whose
     * sourceMessageID value was already processed skips the call.
     */
    public static CPIFlowComponent createIdempotentProcessCallElement(String processId, String name, int processCallIndex, String sourceMessageID) {
        CPIFlowComponent processCall = new CPIFlowComponent(CPIComponentType.IDEMPOTENT_PROCESS_CALL);
        processCall.setName(name);
        processCall.setElementIndex(processCallIndex);
        Map<String, Object> processCallProperties = processCall.getProperties();
        processCallProperties.put("processId", processId);
        processCallProperties.put("skipOnDuplicate", "true");
        processCallProperties.put("sourceMessageID", sourceMessageID);
        processCallProperties.put("componentVersion", "1.0");
        processCallProperties.put("activityType", "IdempotentProcessCall");
        processCallProperties.put("cmdVariantUri", "ctype::FlowstepVariant/cname::IdempotentProcessCall/version::1.0.0");
        return processCall;
    }


    /**
     * Reads the collection name from MigrationScriptCollectionConfig at call time, so before
     * Spring has built that bean it gets the constant default. The script function is left empty
     * and no routing info is attached.
     */
    public static CPIFlowComponent createExceptionHandlerGroovyScriptComponent() {
        return createGroovyScriptComponent(
            MigrationScriptCollectionConfig.getMigrationScriptCollectionTechnicalName(),
            "ErrorHandling.groovy",
            "",
            "Exception Handler",
            null
        );
    }

    /**
     * Convenience overload that leaves scriptBundleId and scriptFunction as empty strings.
     */
    public static CPIFlowComponent createGroovyScriptComponent(String scriptName, String cpiComponentName, RoutingInfo routingInfo) {
        return createGroovyScriptComponent("", scriptName, "", cpiComponentName, routingInfo);
    }

    /**
     * scriptCollectionName is stored as scriptBundleId and scriptName as script; for example
     * ("Coll", "Foo.groovy", "", "Step", r) gives scriptBundleId "Coll", script "Foo.groovy" and
     * an empty scriptFunction.
     */
    public static CPIFlowComponent createGroovyScriptComponent(String scriptCollectionName, String scriptName, String scriptFunctionName, String cpiComponentName, RoutingInfo routingInfo) {
        CPIFlowComponent groovyScriptComponent = new CPIFlowComponent(CPIComponentType.GROOVY_SCRIPT, cpiComponentName, routingInfo);
        Map<String, Object> groovyScriptComponentProperties = groovyScriptComponent.getProperties();
        groovyScriptComponentProperties.put("scriptFunction", scriptFunctionName);
        groovyScriptComponentProperties.put("scriptBundleId", scriptCollectionName);
        groovyScriptComponentProperties.put("componentVersion", "1.1");
        groovyScriptComponentProperties.put("activityType", "Script");
        groovyScriptComponentProperties.put("cmdVariantUri", "ctype::FlowstepVariant/cname::GroovyScript/version::1.1.2");
        groovyScriptComponentProperties.put("subActivityType", "GroovyScript");
        groovyScriptComponentProperties.put("script", scriptName);
        return groovyScriptComponent;
    }

    public static CPIFlowComponent createStartTimerEvent(String name) {
        CPIFlowComponent startTimer = new CPIFlowComponent(CPIComponentType.START_TIMER_EVENT, name);
        Map<String, Object> properties = startTimer.getProperties();
        // The schedule table leaves date, time and interval cells empty and sets triggerType
        // simple, a single schedule with fireNow=true and the GMT time zone.
        properties.put("scheduleKey", "<row><cell>dateType</cell><cell></cell></row><row><cell>timeType</cell><cell></cell></row><row><cell>dayValue</cell><cell></cell></row><row><cell>monthValue</cell><cell></cell></row><row><cell>yearValue</cell><cell></cell></row><row><cell>onWeekly</cell><cell></cell></row><row><cell>onMonthly</cell><cell></cell></row><row><cell>OnEveryMinute</cell><cell></cell></row><row><cell>fromInterval</cell><cell></cell></row><row><cell>toInterval</cell><cell></cell></row><row><cell>timeZone</cell><cell>( UTC 0:00 ) Greenwich Mean Time(Etc/GMT)</cell></row><row><cell>secondValue</cell><cell>0</cell></row><row><cell>minutesValue</cell><cell></cell></row><row><cell>hourValue</cell><cell></cell></row><row><cell>triggerType</cell><cell>simple</cell></row><row><cell>noOfSchedules</cell><cell>1</cell></row><row><cell>schedule1</cell><cell>fireNow=true</cell></row>");
        properties.put("componentVersion", "1.3");
        properties.put("activityType", "StartTimerEvent");
        properties.put("cmdVariantUri", "ctype::FlowstepVariant/cname::intermediatetimer/version::1.3.0");
        return startTimer;
    }

    public static CPIFlowComponent createContentModifier(ContentModifier contentModifier, String contentModifierName) {
        // Same as the overload below with null routing info.
        return createContentModifier(contentModifier, contentModifierName, null);
    }

    public static CPIFlowComponent createContentModifier(ContentModifier contentModifier, String contentModifierName, RoutingInfo routingInfo) {
        // The component is created first and then gets the ContentModifier settings through
        // enrichContentModifier.
        CPIFlowComponent cpiFlowComponent = new CPIFlowComponent(CPIComponentType.CONTENT_MODIFIER, contentModifierName, null, routingInfo);
        enrichContentModifier(cpiFlowComponent, contentModifier);
        return cpiFlowComponent;
    }

    public static CPIFlowComponent createCustomEndEventComponent(ContentModifier contentModifier, String contentModifierName, String receiverInfo, RoutingInfo routingInfo) {
        // The end event takes receiverInfo through CustomEndEventComponent and then gets the same
        // content modifier properties as a plain content modifier.
        CPIFlowComponent cpiFlowComponent = new CustomEndEventComponent(contentModifierName, receiverInfo, routingInfo);
        enrichContentModifier(cpiFlowComponent, contentModifier);
        return cpiFlowComponent;
    }

    public static CPIFlowComponent createXsltMappingComponent(String componentName, String xsltMappingName, RoutingInfo routingInfo) {
        CPIFlowComponent xsltMappingComponent = new CPIFlowComponent(CPIComponentType.XSLT_MAPPING, componentName, routingInfo);
        Map<String, Object> xsltMappingComponentProperties = xsltMappingComponent.getProperties();
        xsltMappingComponentProperties.put("mappingoutputformat", "Bytes");
        xsltMappingComponentProperties.put("mappinguri", String.format("dir://mmap/src/main/resources/mapping/%s.xsl", xsltMappingName));
        xsltMappingComponentProperties.put("mappingname", xsltMappingName);
        xsltMappingComponentProperties.put("mappingHeaderNameKey", "");
        xsltMappingComponentProperties.put("mappingpath", String.format("src/main/resources/mapping/%s", xsltMappingName));
        xsltMappingComponentProperties.put("mappingSource", "mappingSrcIflow");
        xsltMappingComponentProperties.put("componentVersion", "1.2");
        xsltMappingComponentProperties.put("activityType", "Mapping");
        xsltMappingComponentProperties.put("cmdVariantUri", "ctype::FlowstepVariant/cname::XSLTMapping/version::1.2.0");
        xsltMappingComponentProperties.put("subActivityType", "XSLTMapping");
        return xsltMappingComponent;
    }

    /**
     * contentModifier and its body type must be non-null, because getBodyType().getStringValue()
     * is dereferenced. The tables and wrapContent are stored as given, and the version keys
     * overwrite any values already in the map.
     */
    private static void enrichContentModifier(CPIFlowComponent cpiFlowComponent, ContentModifier contentModifier) {
        cpiFlowComponent.getProperties().put("bodyType", contentModifier.getBodyType().getStringValue());
        cpiFlowComponent.getProperties().put("propertyTable", contentModifier.getPropertyTable());
        cpiFlowComponent.getProperties().put("headerTable", contentModifier.getHeaderTable());
        cpiFlowComponent.getProperties().put("wrapContent", contentModifier.getWrapContent());
        cpiFlowComponent.getProperties().put("componentVersion", "1.5");
        cpiFlowComponent.getProperties().put("activityType", "Enricher");
        cpiFlowComponent.getProperties().put("cmdVariantUri", "ctype::FlowstepVariant/cname::Enricher/version::1.5.0");
    }
}
