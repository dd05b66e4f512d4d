package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConversionResult;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceType;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * The converted message mapping (.mmap) with the files it depends on: schemas, WSDLs, the Groovy scripts of its
 * user-defined functions and the CPI function libraries it uses; and, for B2B scenarios, what the B2B formatting
 * around it needs.
 */
@Getter
@Setter
public class MessageMappingConversionResult extends ResourceConversionResult {

    private String messageMappingNameWithoutExtension;
    private Map<String, byte[]> dependentSchemas = new HashMap<>();
    private Map<String, byte[]> wsdlPayloads = new HashMap<>();
    private Map<String, byte[]> userDefinedFunctionsGroovyScripts = new HashMap<>();
    private Set<String> cpiFunctionLibrariesNames = new LinkedHashSet<>();
    private B2BMessageMappingData b2BMessageMappingData;

    public MessageMappingConversionResult() {
        setType(ResourceType.MESSAGE_MAPPING);
    }
}
