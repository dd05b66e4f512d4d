package com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping;

import com.garravan.integration.directory.dto.ChannelProperty;
import com.garravan.integration.directory.dto.IntegerProperty;
import com.garravan.integration.directory.dto.MappingParameters;
import com.garravan.integration.directory.dto.RestrictedGenericProperty;
import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Puts the values of the mapping parameters of the receiver interface rule into exchange properties (one content
 * modifier before the mappings), where the converted mappings read them.
 */
public class MappingParametersHandler {

    public CPIFlowComponent addContentModifierWithParametersIfNecessary(MainProcessConversionResult conversionResult,
                                                                        MappingParameters mappingParameters,
                                                                        CPIFlowComponent parentVertex,
                                                                        RoutingInfo routingInfo) {
        if (mappingParameters == null) {
            return parentVertex;
        }
        List<String> rows = new ArrayList<>();
        for (IntegerProperty property : CollectionUtils.emptyIfNull(mappingParameters.getInteger())) {
            rows.add(buildRow(property.getName(), property.getValue(), "java.lang.Integer"));
        }
        for (RestrictedGenericProperty property : CollectionUtils.emptyIfNull(mappingParameters.getString())) {
            rows.add(buildRow(property.getName(), property.getValue(), "java.lang.String"));
        }
        for (ChannelProperty property : CollectionUtils.emptyIfNull(mappingParameters.getChannel())) {
            rows.add(buildRow(property.getName(), property.getValue(), "java.lang.String"));
        }
        if (rows.isEmpty()) {
            return parentVertex;
        }
        ContentModifier contentModifier = ContentModifier.builder()
            .bodyType(ContentModifierBodyType.EXPRESSION)
            .propertyTable(String.join("", rows))
            .headerTable("")
            .wrapContent("${in.body}")
            .build();
        CPIFlowComponent contentModifierComponent = CPIFlowComponentUtils.createContentModifier(contentModifier, "Set Mapping Parameters", routingInfo);
        return ConversionUtils.addNextVertex(conversionResult, parentVertex, contentModifierComponent);
    }

    private static String buildRow(String name, String value, String dataType) {
        return String.format(
            "<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell>"
                + "<cell id='Default'></cell><cell id='Datatype'>%s</cell><cell id='Name'>%s</cell></row>",
            value == null ? "" : value, dataType, name
        );
    }
}
