package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The names of the iFlow being built and of its package; passed as parameters to the channel XSLTs.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IFlowParameters {

    private String technicalName;
    private String displayedName;
    private String url;
    private String packageName;
    private String packageDisplayedName;
    private ProfileType profileType;

    /**
     * The parameters as the XSLT sees them (absent values are left out).
     */
    public Map<String, Object> toMap() {
        Map<String, Object> parameters = new LinkedHashMap<>();
        putIfNotNull(parameters, "iflowTechnicalName", technicalName);
        putIfNotNull(parameters, "iflowDisplayedName", displayedName);
        putIfNotNull(parameters, "iflowUrl", url);
        putIfNotNull(parameters, "packageName", packageName);
        putIfNotNull(parameters, "packageDisplayedName", packageDisplayedName);
        putIfNotNull(parameters, "profileType", profileType == null ? null : profileType.name());
        return parameters;
    }

    private static void putIfNotNull(Map<String, Object> parameters, String key, Object value) {
        if (value != null) {
            parameters.put(key, value);
        }
    }
}
