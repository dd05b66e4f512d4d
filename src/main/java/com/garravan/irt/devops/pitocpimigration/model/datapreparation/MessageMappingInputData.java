package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ExternalDefinitionEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageTypeWithWsdl;
import com.garravan.irt.devops.pitocpimigration.model.mapping.PiFunctionLibrary;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceType;
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A message mapping with everything its conversion needs: descriptor and payload, the external definitions,
 * function libraries, IDocs, RFC messages and message types it uses.
 */
@Getter
@Setter
public class MessageMappingInputData extends ResourceConversionInputData {

    private MessageMappingMetadata messageMappingMetadata;
    private byte[] piMessageMappingDescriptor;
    private byte[] piMessageMappingPayload;
    private List<ExternalDefinitionEntity> externalDefinitionPayloads = new ArrayList<>();
    private Map<ESRObject, PayloadEntity> functionLibraryEsrObjectToPayloadMap = new HashMap<>();
    private List<PiFunctionLibrary> piFunctionLibraries = new ArrayList<>();
    private List<PayloadEntity> iDocPayloads = new ArrayList<>();
    private Map<String, PayloadEntity> rfcMessageOidToRfcMessagePayloadMap = new HashMap<>();
    private List<MessageTypeWithWsdl> messageTypeWithWsdlList = new ArrayList<>();

    @Override
    public ResourceType getType() {
        return ResourceType.MESSAGE_MAPPING;
    }

    /**
     * Identity of the message mapping in the ESR.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MessageMappingMetadata {
        private String messageMappingName;
        private String namespace;
        private String swcId;

        /**
         * The name as used for file and folder names.
         */
        @JsonIgnore
        public String getFormattedMessageMappingName() {
            return FileNameFormatter.formatStringForFileName(messageMappingName);
        }
    }
}
