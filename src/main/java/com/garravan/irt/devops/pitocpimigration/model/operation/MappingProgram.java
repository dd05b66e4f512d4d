package com.garravan.irt.devops.pitocpimigration.model.operation;

import com.garravan.irt.devops.pitocpimigration.model.mapping.ArchiveProgramEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageMappingEntity;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A mapping program of an operation mapping: a message mapping or an archive program (XSLT or Java), used for the
 * request or the response. Stored as JSON with its mappingProgramType ("MESSAGE_MAPPING" or "ARCHIVE_PROGRAM").
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "mappingProgramType", visible = true)
@JsonSubTypes({
    @JsonSubTypes.Type(value = MessageMappingEntity.class, name = "MESSAGE_MAPPING"),
    @JsonSubTypes.Type(value = ArchiveProgramEntity.class, name = "ARCHIVE_PROGRAM")
})
public interface MappingProgram {

    /**
     * "MESSAGE_MAPPING" or "ARCHIVE_PROGRAM".
     */
    String getMappingProgramType();

    /**
     * Whether the program maps the request or the response.
     */
    Type getType();

    /**
     * The direction a mapping program is used in.
     */
    enum Type {
        REQUEST,
        RESPONSE
    }
}
