package com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping;

import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ArchiveProgramEntity;
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds the step of an archive program: an XSLT mapping for an XSL program, a Groovy script of the script
 * collection the Java program was converted into for a Java program.
 */
public class ArchiveProgramHandler {

    public CPIFlowComponent createXsltMapping(ArchiveProgramEntity archiveProgramEntity,
                                              MainProcessConversionResult conversionResult,
                                              CPIFlowComponent parentVertex,
                                              RoutingInfo routingInfo) {
        String xsltMappingName = FileNameFormatter.formatStringForFileName(StringUtils.substringBeforeLast(archiveProgramEntity.getFullName(), "."));
        CPIFlowComponent xsltMappingComponent = CPIFlowComponentUtils.createXsltMappingComponent(
            String.format("XSLT Mapping %d", conversionResult.calculateCountOfComponentsByType(CPIComponentType.XSLT_MAPPING) + 1),
            xsltMappingName,
            routingInfo
        );
        return ConversionUtils.addNextVertex(conversionResult, parentVertex, xsltMappingComponent);
    }

    /**
     * Without a converted script the Java program can't be called: the step is skipped.
     */
    public CPIFlowComponent createJavaMapping(ArchiveProgramEntity archiveProgramEntity,
                                              MainProcessConversionResult conversionResult,
                                              CPIFlowComponent parentVertex,
                                              RoutingInfo routingInfo,
                                              CpiScriptResource cpiScriptResource) {
        if (cpiScriptResource == null) {
            return parentVertex;
        }
        CPIFlowComponent groovyScriptComponent = CPIFlowComponentUtils.createGroovyScriptComponent(
            cpiScriptResource.getScriptCollectionName(),
            cpiScriptResource.getScriptName(),
            cpiScriptResource.getFunctionName(),
            StringUtils.substringAfterLast(archiveProgramEntity.getFullName(), "/").isEmpty()
                ? archiveProgramEntity.getFullName()
                : StringUtils.substringAfterLast(archiveProgramEntity.getFullName(), "/"),
            routingInfo
        );
        conversionResult.getLinkedScriptCollectionNames().add(cpiScriptResource.getScriptCollectionName());
        return ConversionUtils.addNextVertex(conversionResult, parentVertex, groovyScriptComponent);
    }
}
