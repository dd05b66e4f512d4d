package com.garravan.irt.devops.pitocpimigration.model.operation;

import com.garravan.integration.directory.dto.DesignObjectID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An operation mapping: its mapping programs (request and response), the bindings of the message mapping
 * parameters to the operation mapping parameters and the additional components around the mappings.
 */
@Data
@NoArgsConstructor
public class OperationMappingEntity {

    private DesignObjectID operationMappingId;
    private OperationMappingType operationMappingType;
    private List<MappingProgram> mappingPrograms = new ArrayList<>();
    private Map<String, String> messageMappingParametersBindingMap = new HashMap<>();
    private OperationMappingAdditionalComponents additionalComponents = OperationMappingAdditionalComponents.builder().build();

    /**
     * Whether the mapped operation is synchronous or asynchronous.
     */
    public enum OperationMappingType {
        SYNC,
        ASYNC
    }
}
