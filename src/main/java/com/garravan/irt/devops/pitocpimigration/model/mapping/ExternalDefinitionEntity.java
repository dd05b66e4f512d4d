package com.garravan.irt.devops.pitocpimigration.model.mapping;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An external definition used by a message mapping: its ESR object, its external WSDL (when it imports one) and
 * its metadata.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExternalDefinitionEntity {

    private byte[] xiObjectPayload;
    private byte[] externalWsdlPayload;
    private ExternalDefinitionMetadata externalDefinitionMetadata;

    /**
     * Identity of the external definition and whether it has external imports.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ExternalDefinitionMetadata {
        private String name;
        private String namespace;
        private String swcId;
        private boolean hasExternalImports;
    }
}
