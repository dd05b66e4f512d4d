package com.garravan.irt.sapapihub.responseparser;

import com.garravan.irt.sapapihub.dto.ApiPackage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.JsonNode;

/**
 * Parses the content packages of the favourites answer of the SAP API Business Hub
 * (favourites expanded with their content packages).
 */
public final class ApiPackageParser {

    private ApiPackageParser() {
    }

    /**
     * The packages of all favourites, each once (by technical name).
     */
    public static List<ApiPackage> buildApiPackages(String body) {
        Map<String, ApiPackage> packages = new LinkedHashMap<>();
        for (JsonNode favourite : ODataJsonReader.results(ODataJsonReader.read(body))) {
            JsonNode contentPackages = favourite.get("contentpackages");
            List<JsonNode> packageNodes = contentPackages != null ? ODataJsonReader.results(contentPackages) : List.of(favourite);
            for (JsonNode packageNode : packageNodes) {
                ApiPackage apiPackage = buildApiPackage(packageNode);
                if (apiPackage.getTechnicalName() != null) {
                    packages.putIfAbsent(apiPackage.getTechnicalName(), apiPackage);
                }
            }
        }
        return new ArrayList<>(packages.values());
    }

    static ApiPackage buildApiPackage(JsonNode packageNode) {
        return ApiPackage.builder()
            .technicalName(ODataJsonReader.text(packageNode, "TechnicalName", "Name", "ID"))
            .displayName(ODataJsonReader.text(packageNode, "DisplayName", "Title"))
            .version(ODataJsonReader.text(packageNode, "Version"))
            .description(ODataJsonReader.text(packageNode, "ShortText", "Description"))
            .build();
    }
}
