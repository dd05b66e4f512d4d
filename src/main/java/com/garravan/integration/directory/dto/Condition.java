package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A routing condition: the atomic condition blocks are OR-ed, the atomic conditions of a block AND-ed.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Condition implements Serializable {

    private List<AtomicConditionBlock> atomicConditionBlock = new ArrayList<>();

    /**
     * Atomic conditions that must all hold.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AtomicConditionBlock implements Serializable {
        private List<AtomicCondition> atomicCondition = new ArrayList<>();
    }

    /**
     * One comparison: left operand, operator (EQ, NE, CP, NP, EX) and right operand.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AtomicCondition implements Serializable {
        private Extractor leftExtractor;
        private String operator;
        private Extractor rightExtractor;
    }

    /**
     * An operand: an XPath, a context object or a constant (typeID XPATH, CONTEXT_OBJECT, CONSTANT).
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Extractor implements Serializable {
        private String typeID;
        private String value;
        private String datatype;
    }
}
