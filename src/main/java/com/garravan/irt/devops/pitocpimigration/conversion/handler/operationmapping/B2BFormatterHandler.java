/*
 * Inserts optional B2B formatting steps around a message mapping in a converted flow, driven by
 * per-mapping B2B data looked up by mapping name. Each public method works the same way: it
 * appends a content modifier that sets exchange properties, then a Groovy script step from the
 * migration script collection, and then logs a manual-action message. The before-mapping path uses
 * properties taken from the mapping data. The after-mapping path uses a fixed property. Both
 * return the last vertex added, so the caller keeps chaining from the right point.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping;

import com.garravan.irt.devops.pitocpimigration.config.MigrationScriptCollectionConfig;
import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandlerOperations;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.mapping.B2BMessageMappingData;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.jspecify.annotations.Nullable;

public class B2BFormatterHandler extends ConversionHandlerOperations {

    /**
     * Returns the vertex the mapping should attach to. This is the input vertex when nothing is
     * added, otherwise the new Groovy step.
     */
    public CPIFlowComponent addB2BFormattingBeforeMessageMappingIfNecessary(MainProcessConversionResult conversionResult,
                                         CPIFlowComponent parentVertex,
                                         @Nullable Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingDataMap,
                                         RoutingInfo routingInfo,
                                         String messageMappingName,
                                         MigrationLogData migrationLogData) {

        // A null or empty map means no B2B data exists for any mapping, so the flow is left
        // unchanged; this also guards the get call below against a null map.
        if (MapUtils.isEmpty(messageMappingNameToB2BMessageMappingDataMap)) {
            return parentVertex;
        }

        // A mapping name absent from the map yields null, which falls through to the unchanged
        // return just like a false isAddBeforeMessageMapping flag.
        B2BMessageMappingData b2BMessageMappingData = messageMappingNameToB2BMessageMappingDataMap.get(messageMappingName);
        if (b2BMessageMappingData != null && b2BMessageMappingData.isAddBeforeMessageMapping()) {

            // The header table and wrap content are empty strings, so only the property table
            // carries data into the content modifier.
            ContentModifier contentModifier = ContentModifier
                    .builder()
                    .bodyType(ContentModifierBodyType.EXPRESSION)
                    .propertyTable(buildContentModifierPropertyTableForEdiIdocDirection(b2BMessageMappingData))
                    .headerTable("")
                    .wrapContent("")
                    .build();

            // parentVertex is reassigned after each add so the Groovy step is chained after the
            // content modifier rather than beside it, giving the order content modifier then
            // script.
            parentVertex = addNextVertex(
                    conversionResult,
                    parentVertex,
                    CPIFlowComponentUtils.createContentModifier(contentModifier, "TPM to PO B2B parameters", routingInfo)
            );
            // The flag is set on each newly added vertex, not on the vertex passed in.
            parentVertex.setPutInMappingsLocalProcess(true);

            // GROOVY SCRIPT
            CPIFlowComponent groovyScriptComponent = CPIFlowComponentUtils.createGroovyScriptComponent(
                    MigrationScriptCollectionConfig.getMigrationScriptCollectionTechnicalName(),
                    "EdiXmlConverter.groovy",
                    "convertEdiXmlFromCpiToPiFormat",
                    "TPM to PO B2B formatter",
                    routingInfo
            );
            parentVertex = addNextVertex(conversionResult, parentVertex, groovyScriptComponent);
            parentVertex.setPutInMappingsLocalProcess(true);

            // The log entry carries the mapping name, so the manual follow-up can be traced to
            // this mapping.
            MigrationLogger.addMessage(migrationLogData, MigrationLogType.MANUAL_ACTION_REQUIRED, MigrationLogStage.B2B_FORMATTING,
                    "Add 'TPM to PO B2B' parameters manually",
                    messageMappingName
            );
            return parentVertex;
        } else {
            return parentVertex;
        }
    }

    /**
     * Mirrors the before-mapping method, but is gated by isAddAfterMessageMapping, uses a fixed
     * property table and calls the script function for the opposite conversion direction.
     */
    public CPIFlowComponent addB2BFormattingAfterMessageMappingIfNecessary(MainProcessConversionResult conversionResult,
                                          CPIFlowComponent parentVertex,
                                          @Nullable Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingDataMap,
                                          RoutingInfo routingInfo,
                                          String messageMappingName,
                                          MigrationLogData migrationLogData) {

        if (MapUtils.isEmpty(messageMappingNameToB2BMessageMappingDataMap)) {
            return parentVertex;
        }

        B2BMessageMappingData b2BMessageMappingData = messageMappingNameToB2BMessageMappingDataMap.get(messageMappingName);
        // As before, a missing entry or a false flag returns the input vertex untouched.
        if (b2BMessageMappingData != null && b2BMessageMappingData.isAddAfterMessageMapping()) {

            ContentModifier contentModifier = ContentModifier
                    .builder()
                    .bodyType(ContentModifierBodyType.EXPRESSION)
                    .propertyTable(buildContentModifierPropertyTableForIdocEdiDirection())
                    .headerTable("")
                    .wrapContent("")
                    .build();

            // This is the same chaining as in the before-mapping path, so the returned vertex is
            // the Groovy step appended last.
            parentVertex = addNextVertex(
                    conversionResult,
                    parentVertex,
                    CPIFlowComponentUtils.createContentModifier(contentModifier, "PO B2B to TPM parameters", routingInfo)
            );
            parentVertex.setPutInMappingsLocalProcess(true);

            // GROOVY SCRIPT
            CPIFlowComponent groovyScriptComponent = CPIFlowComponentUtils.createGroovyScriptComponent(
                    MigrationScriptCollectionConfig.getMigrationScriptCollectionTechnicalName(),
                    "EdiXmlConverter.groovy",
                    "convertEdiXmlFromPiToCpiFormat",
                    "PO B2B to TPM formatter",
                    routingInfo
            );
            parentVertex = addNextVertex(conversionResult, parentVertex, groovyScriptComponent);
            parentVertex.setPutInMappingsLocalProcess(true);

            MigrationLogger.addMessage(migrationLogData, MigrationLogType.MANUAL_ACTION_REQUIRED, MigrationLogStage.B2B_FORMATTING,
                    "Add 'PO B2B to TPM' parameters manually",
                    messageMappingName
            );
            return parentVertex;
        } else {
            return parentVertex;
        }
    }

    /**
     * Builds the property table as concatenated row elements. The closing text-block delimiter
     * sits on the content line, so each fragment has no trailing newline and rows join directly.
     * For example, name "Order" and namespace "urn:x" give two Create/constant rows named
     * targetMessageElementName and targetRootElementNamespace with those values.
     */
    private String buildContentModifierPropertyTableForEdiIdocDirection(B2BMessageMappingData b2BMessageMappingData) {
        StringBuilder propertyTableValue = new StringBuilder(String.format(
            """
                <row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>targetMessageElementName</cell><cell id='Datatype'></cell></row><row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>targetRootElementNamespace</cell><cell id='Datatype'></cell></row>""",
            b2BMessageMappingData.getTargetMessageElementName(),
            b2BMessageMappingData.getTargetMessageElementNamespace()
        ));
        
        // The third row is added only when this value is non-null; an empty string still produces
        // a row with an empty Value cell.
        if (b2BMessageMappingData.getIndexedElementsWithFirstIndexDifference() != null) {
            propertyTableValue.append(String.format(
            """
                <row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>indexedElementsWithFirstIndexDifference</cell><cell id='Datatype'></cell></row>""",
                b2BMessageMappingData.getIndexedElementsWithFirstIndexDifference()));
        }

        return propertyTableValue.toString();
    }

    /**
     * This takes no input and always returns one row that sets preserveInterchangeData to the
     * constant false.
     */
    private String buildContentModifierPropertyTableForIdocEdiDirection() {
        return 
            """
                <row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>false</cell><cell id='Default'></cell><cell id='Name'>preserveInterchangeData</cell><cell id='Datatype'></cell></row>""";
    }
}
