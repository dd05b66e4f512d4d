package com.garravan.irt.service.b2b.b2bobjects.dto;

import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.Identifier;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Systems, identifiers and channels (per system id) of a partner profile.
 */
@Getter
@AllArgsConstructor
public class PartnerProfileData {

    /**
     * Fully qualified because the simple name System would resolve to java.lang.System.
     */
    private List<com.garravan.integration.tpm.entity.trading.System> systems;

    private List<Identifier> identifiers;

    private Map<String, List<Channel>> systemIdToChannelsMap;
}
