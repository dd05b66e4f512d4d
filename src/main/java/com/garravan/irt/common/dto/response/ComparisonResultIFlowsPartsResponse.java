package com.garravan.irt.common.dto.response;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Comparison of the simplified parts (steps, adapters, properties) of two iFlow versions, one
 * entry per compared element.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ComparisonResultIFlowsPartsResponse {

    private List<ElementComparison> elementComparisons = new ArrayList<>();

    public boolean isEqual() {
        return elementComparisons.stream().allMatch(ElementComparison::isEqual);
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ElementComparison {

        private String elementName;
        private String oldContent;
        private String newContent;
        private boolean equal;
    }
}
