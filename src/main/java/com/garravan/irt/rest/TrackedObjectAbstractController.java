package com.garravan.irt.rest;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.dao.service.UserSearchService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;

/**
 * Shared base of the tracked object controllers: shows who changed an object under the user's
 * name in this application instead of the SAP user name the source system reported.
 */
@AllArgsConstructor
public abstract class TrackedObjectAbstractController {

    protected final UserSearchService userSearchService;
    protected final UserDao userDao;

    protected void substituteChangeByValue(TrackedObject trackedObject, String organizationId) {
        substituteChangeByValue(Collections.singletonList(trackedObject), organizationId);
    }

    /**
     * The SAP user name to user name map is read once per call; objects whose changeBy has no
     * mapping keep it. Null lists and null elements are skipped.
     */
    protected void substituteChangeByValue(List<TrackedObject> trackedObjects, String organizationId) {
        if (trackedObjects == null || trackedObjects.isEmpty()) {
            return;
        }
        Map<String, String> sapUserNameToIrtUserName = userDao.getSapUserNameToIrtUserName(organizationId, false);
        trackedObjects.stream().filter(Objects::nonNull).forEach(trackedObject -> {
            String irtUserName = sapUserNameToIrtUserName.get(trackedObject.getChangeBy());
            if (irtUserName != null) {
                trackedObject.setChangeBy(irtUserName);
            }
        });
    }
}
