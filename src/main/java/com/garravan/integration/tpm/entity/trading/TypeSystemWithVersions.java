package com.garravan.integration.tpm.entity.trading;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Type system with versions, as attached to a system of a business entity.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TypeSystemWithVersions {

    private String id;
    private String name;
    @Builder.Default
    private List<TypeSystemVersion> versions = new ArrayList<>();

    /**
     * One version of the type system: its id and display id.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TypeSystemVersion {

        private String id;
        private String displayId;
    }
}
