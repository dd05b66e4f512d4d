package com.garravan.irt.common.model.groovyide;

import java.util.Map;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Message body, headers and properties a script produced (or is expected to produce).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScriptTestCaseRunResult implements Serializable {

    private String body;

    private Map<String, String> headers;

    private Map<String, String> properties;

    private String errorMessage;
}
