package com.garravan.irt.devops.transport.transportconfiguration.pi.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The changes overviews of all the objects of a transport.
 */
@Getter
@Setter
@ToString
public class TransportChangesOverviewResult implements Serializable {

    private List<TransportItemChangesOverviewResult> transportItemChangesOverviewResults = new ArrayList<>();
}
