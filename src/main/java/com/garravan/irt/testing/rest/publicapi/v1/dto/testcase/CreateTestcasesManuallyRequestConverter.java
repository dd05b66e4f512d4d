package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.testing.testcase.creation.dto.CreateTestcasesManuallyRequest;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.cfg.EnumFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Reads the "request" form field of the public archive upload (POST /api/v1/test-case), which
 * carries the creation request as JSON text. Read as the internal upload reads its request part:
 * unknown properties are refused, enums are read by name.
 */
@Component
public class CreateTestcasesManuallyRequestConverter implements Converter<String, CreateTestcasesManuallyRequest> {

    private static final JsonMapper JSON_MAPPER = JsonMapper.builder()
        .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
        .disable(EnumFeature.READ_ENUMS_USING_TO_STRING)
        .build();

    @Override
    public CreateTestcasesManuallyRequest convert(String json) {
        return JSON_MAPPER.readValue(json, CreateTestcasesManuallyRequest.class);
    }
}
