package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Restricts an API Hub synchronization to one API package and the APIs in it; without a package
 * name nothing is restricted.
 */
@Getter
@Setter
@ToString
public class ApiHubTrackedObjectsSynchronizationFilter extends TrackedObjectsSynchronizationFilter {

    private String apiPackageName;

    /**
     * API names to synchronize; null means every API of the package.
     */
    private Set<String> apiNames;

    @Override
    public String getType() {
        return API_HUB_TYPE;
    }

    @Override
    public boolean isApplicableToAgentPlatform(Platform platform) {
        return Platform.API_HUB.equals(platform);
    }

    /**
     * A filter for another package widens this one to everything, since one filter holds one
     * package only.
     */
    @Override
    public void mergeWithSynchronizationFilter(TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter) {
        if (!(trackedObjectsSynchronizationFilter instanceof ApiHubTrackedObjectsSynchronizationFilter another)) {
            return;
        }
        if (apiPackageName == null || another.getApiPackageName() == null || !apiPackageName.equals(another.getApiPackageName())) {
            apiPackageName = null;
            apiNames = null;
            return;
        }
        if (apiNames == null || another.getApiNames() == null) {
            apiNames = null;
        } else {
            apiNames.addAll(another.getApiNames());
        }
    }

    @Override
    protected Set<String> getTrackedObjectNamesNotWrappingIntoNewSet(TrackedObjectType trackedObjectType) {
        if (apiPackageName == null) {
            return null;
        }
        if (TrackedObjectType.API_PACKAGE.equals(trackedObjectType)) {
            Set<String> packageNames = new HashSet<>();
            packageNames.add(apiPackageName);
            return packageNames;
        }
        return apiNames;
    }

    @Override
    public ApiHubTrackedObjectsSynchronizationFilter copy() {
        ApiHubTrackedObjectsSynchronizationFilter newFilter = new ApiHubTrackedObjectsSynchronizationFilter();
        newFilter.setApiPackageName(apiPackageName);
        newFilter.setApiNames(apiNames == null ? null : new HashSet<>(apiNames));
        return newFilter;
    }
}
