package com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping;

import com.garravan.irt.devops.pitocpimigration.conversion.ConversionUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageMappingEntity;
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Adds the message mapping step of a PI message mapping (converted into the iFlow's mapping resources).
 */
public class MessageMappingHandler {

    public CPIFlowComponent handleMessageMapping(MessageMappingEntity messageMappingEntity,
                                                 MainProcessConversionResult conversionResult,
                                                 CPIFlowComponent parentVertex,
                                                 RoutingInfo routingInfo,
                                                 Map<String, String> messageMappingParametersBindingMap) {
        String mappingName = FileNameFormatter.formatStringForFileName(messageMappingEntity.getMessageMappingId().getName());
        CPIFlowComponent messageMappingComponent = new CPIFlowComponent(
            CPIComponentType.MESSAGE_MAPPING,
            String.format("Message Mapping %d", conversionResult.calculateCountOfComponentsByType(CPIComponentType.MESSAGE_MAPPING) + 1),
            routingInfo
        );
        Map<String, Object> properties = messageMappingComponent.getProperties();
        properties.put("mappinguri", String.format("dir://mmap/src/main/resources/mapping/%s.mmap", mappingName));
        properties.put("mappingname", mappingName);
        properties.put("mappingpath", String.format("src/main/resources/mapping/%s", mappingName));
        properties.put("mappingSource", "mappingSrcIflow");
        properties.put("componentVersion", "1.3");
        properties.put("activityType", "Mapping");
        properties.put("cmdVariantUri", "ctype::FlowstepVariant/cname::MessageMapping/version::1.3.1");
        properties.put("subActivityType", "MessageMapping");
        if (messageMappingParametersBindingMap != null && !messageMappingParametersBindingMap.isEmpty()) {
            // message mapping parameter = operation mapping parameter it is bound to
            properties.put("parameterBindings", messageMappingParametersBindingMap.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(";")));
        }
        return ConversionUtils.addNextVertex(conversionResult, parentVertex, messageMappingComponent);
    }
}
