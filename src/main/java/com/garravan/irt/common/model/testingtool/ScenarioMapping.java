package com.garravan.irt.common.model.testingtool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How the names of parties and business components of one system correspond to those of another
 * (e.g. the recording system and a test system), so a PRO scenario can be found on the other
 * system.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScenarioMapping implements Serializable {

    private String organizationId;

    private List<NameMapping> nameMappings = new ArrayList<>();

    /**
     * The party name on the target system; the given name when no mapping applies.
     */
    public String mapParty(String party, String sourceSystemId, String targetSystemId) {
        return map(NameType.PARTY, party, sourceSystemId, targetSystemId);
    }

    /**
     * The business component name on the target system; the given name when no mapping applies.
     */
    public String mapComponent(String component, String sourceSystemId, String targetSystemId) {
        return map(NameType.COMPONENT, component, sourceSystemId, targetSystemId);
    }

    private String map(NameType nameType, String name, String sourceSystemId, String targetSystemId) {
        if (nameMappings == null || name == null) {
            return name;
        }
        return nameMappings.stream()
            .filter(nameMapping -> nameMapping.getNameType() == nameType
                && Objects.equals(nameMapping.getSourceSystemId(), sourceSystemId)
                && Objects.equals(nameMapping.getTargetSystemId(), targetSystemId)
                && name.equals(nameMapping.getSourceName()))
            .map(NameMapping::getTargetName)
            .findFirst()
            .orElse(name);
    }

    /**
     * Kind of name a mapping applies to.
     */
    public enum NameType {
        PARTY,
        COMPONENT
    }

    /**
     * One name of the source system with its name on the target system.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class NameMapping implements Serializable {

        private NameType nameType;

        private String sourceSystemId;

        private String targetSystemId;

        private String sourceName;

        private String targetName;
    }
}
