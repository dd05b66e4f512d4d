package com.garravan.irt.devops.pitocpimigration.model.mapping;

import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A message mapping used by an operation mapping.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessageMappingEntity implements MappingProgram {

    private DesignObjectID messageMappingId;
    private MappingProgram.Type type;

    @Override
    public String getMappingProgramType() {
        return "MESSAGE_MAPPING";
    }
}
