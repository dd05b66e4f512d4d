/*
 * Serializes a DeploymentProcess to JSON by handing the whole object to a separately injected
 * mapper. The write happens while ProcessLock is held for the process's request id, and the lock
 * is released in a finally block even if writing throws.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.domain;

import com.garravan.irt.common.progress.ProcessLock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.jackson.JacksonComponent;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

@Slf4j
@JacksonComponent
public class DeploymentProcessSerializer extends ValueSerializer<DeploymentProcess> {

    /**
     * Mapper selected by the "jsonObjectMapper" qualifier; it, not the incoming context, does the
     * actual writing.
     */
    private final ObjectMapper jsonMapper;

    public DeploymentProcessSerializer(@Qualifier("jsonObjectMapper") ObjectMapper jsonMapper) {
        this.jsonMapper = jsonMapper;
    }

    @Override
    public void serialize(DeploymentProcess process, JsonGenerator jsonGenerator, SerializationContext serializationContext) {
        log.trace("#serialize: process={}", process);
        ProcessLock.lock(process.getRequestId());
        try {
            jsonMapper.writeValue(jsonGenerator, process);
        } finally {
            ProcessLock.unlock(process.getRequestId());
        }
    }
}
