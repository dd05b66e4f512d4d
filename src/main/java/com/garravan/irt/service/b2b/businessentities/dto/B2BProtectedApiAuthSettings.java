/*
 * Groups the b2bAuthKvmName setting with the list of agents enabled for the B2B protected API, as
 * plain data with Lombok accessors.
 */
package com.garravan.irt.service.b2b.businessentities.dto;

import com.garravan.irt.common.model.Agent;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class B2BProtectedApiAuthSettings {
    private String b2bAuthKvmName;
    private List<Agent> b2bProtectedApiEnabledAgents;
}
