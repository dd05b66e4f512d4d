package com.garravan.irt.common.dto.cpiendpoint;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Objects linked to a tracked object through CPI endpoints: the objects that call its endpoints
 * and the objects whose endpoints it calls.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CpiEndpointsLinkingData {

    private List<TrackedObjectShortInfo> callingObjects = new ArrayList<>();
    private List<TrackedObjectShortInfo> calledObjects = new ArrayList<>();
}
