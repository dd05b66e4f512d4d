package com.garravan.irt.common.model.ctt.taggingrule;

import com.garravan.irt.common.model.TrackedObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Objects whose name and software component (or package) name match the given regular
 * expressions; a blank expression matches everything.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DefaultObjectScopeCriteria implements ObjectScopeCriteria {

    private String objectNameRegex;

    private String swcNameRegex;

    @Override
    public String getType() {
        return DEFAULT_FILTER_TYPE;
    }

    @Override
    public List<TrackedObject> filterTrackedObjectsAccordingToObjectScopeCriteria(List<TrackedObject> trackedObjects) {
        List<TrackedObject> result = new ArrayList<>();
        if (trackedObjects == null) {
            return result;
        }
        Pattern namePattern = StringUtils.isNotBlank(objectNameRegex) ? Pattern.compile(objectNameRegex) : null;
        Pattern swcNamePattern = StringUtils.isNotBlank(swcNameRegex) ? Pattern.compile(swcNameRegex) : null;
        for (TrackedObject trackedObject : trackedObjects) {
            if (matches(namePattern, trackedObject.getName()) && matches(swcNamePattern, trackedObject.getSwcName())) {
                result.add(trackedObject);
            }
        }
        return result;
    }

    @Override
    public boolean atLeastOnePropertyExists() {
        return StringUtils.isNotBlank(objectNameRegex) || StringUtils.isNotBlank(swcNameRegex);
    }

    static boolean matches(Pattern pattern, String value) {
        return pattern == null || (value != null && pattern.matcher(value).matches());
    }
}
