package com.garravan.irt.sapapihub.responseparser;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.sapapihub.dto.ApiSpecification;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.databind.JsonNode;

/**
 * Parses the artifacts (APIs) answers of the catalog service of the SAP API Business Hub.
 */
public final class ApiSpecificationParser {

    private ApiSpecificationParser() {
    }

    /**
     * The artifacts of a content package, each marked with the tracked object type they are
     * loaded as.
     */
    public static List<ApiSpecification> buildApiSpecifications(String body, TrackedObjectType trackedObjectType) {
        List<ApiSpecification> specifications = new ArrayList<>();
        for (JsonNode artifact : ODataJsonReader.results(ODataJsonReader.read(body))) {
            ApiSpecification specification = build(artifact);
            specification.setTrackedObjectType(trackedObjectType);
            specifications.add(specification);
        }
        return specifications;
    }

    public static ApiSpecification buildApiSpecification(String body) {
        return build(ODataJsonReader.entity(ODataJsonReader.read(body)));
    }

    private static ApiSpecification build(JsonNode artifact) {
        return ApiSpecification.builder()
            .technicalName(ODataJsonReader.text(artifact, "Name", "TechnicalName"))
            .displayName(ODataJsonReader.text(artifact, "DisplayName", "Title"))
            .version(ODataJsonReader.text(artifact, "Version"))
            // the kind of API (REST, ODATA, ODATAV4, SOAP) where the hub gives it
            .type(ODataJsonReader.text(artifact, "SubType", "Type"))
            .description(ODataJsonReader.text(artifact, "Description", "ShortText"))
            .packageTechnicalName(ODataJsonReader.text(artifact, "reg_id", "PackageName"))
            .build();
    }
}
