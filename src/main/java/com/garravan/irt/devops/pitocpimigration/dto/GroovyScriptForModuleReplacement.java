package com.garravan.irt.devops.pitocpimigration.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The Groovy script that replaces a custom adapter module of a channel: the script of the CPI script collection,
 * the module parameters it gets (set as properties before it) and whether it runs before or after the
 * standard modules.
 */
@Data
@NoArgsConstructor
public class GroovyScriptForModuleReplacement {

    private String moduleName;
    private String scriptCollectionName;
    private String scriptName;
    private String scriptFunctionName;
    private Map<String, String> parameters = new LinkedHashMap<>();
    private Position position;

    /**
     * Where the replaced module sat in the module chain relative to the standard modules.
     */
    public enum Position {
        BEFORE_DEFAULT_MODULES,
        AFTER_DEFAULT_MODULES
    }
}
