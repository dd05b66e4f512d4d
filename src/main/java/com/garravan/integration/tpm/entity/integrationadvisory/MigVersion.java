package com.garravan.integration.tpm.entity.integrationadvisory;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Mig version.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class MigVersion extends IntegrationAdvisoryObjectVersion {

    private MessageTemplate messageTemplate;

    /**
     * The message template of the MIG: the type system and its version the MIG is based on.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MessageTemplate {

        private String typeSystemName;
        private String typeSystemVersion;
    }
}
