package com.garravan.irt.common.model.ctt.taggingrule;

import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ChannelDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Communication channels by name, adapter type and direction; an unset property matches
 * everything.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CommunicationChannelObjectScopeCriteria implements ObjectScopeCriteria {

    private String objectNameRegex;

    private AdapterType adapterType;

    private ChannelDirection direction;

    @Override
    public String getType() {
        return COMMUNICATION_CHANNEL_FILTER_TYPE;
    }

    @Override
    public List<TrackedObject> filterTrackedObjectsAccordingToObjectScopeCriteria(List<TrackedObject> trackedObjects) {
        List<TrackedObject> result = new ArrayList<>();
        if (trackedObjects == null) {
            return result;
        }
        Pattern namePattern = StringUtils.isNotBlank(objectNameRegex) ? Pattern.compile(objectNameRegex) : null;
        for (TrackedObject trackedObject : trackedObjects) {
            if (!DefaultObjectScopeCriteria.matches(namePattern, trackedObject.getName())) {
                continue;
            }
            ChannelInfo channelInfo = trackedObject.getDeserializedAdditionalData().getChannelInfo();
            if (adapterType != null && (channelInfo == null || adapterType != channelInfo.getAdapterType())) {
                continue;
            }
            if (direction != null && (channelInfo == null || direction != channelInfo.getDirection())) {
                continue;
            }
            result.add(trackedObject);
        }
        return result;
    }

    @Override
    public boolean atLeastOnePropertyExists() {
        return StringUtils.isNotBlank(objectNameRegex) || adapterType != null || direction != null;
    }
}
