package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.devops.pitocpimigration.dto.ChannelMapping;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * The graph of the main process of the iFlow, with what the conversion collects on the way: the channel
 * mappings used, the externalized parameters and the script collections the iFlow references.
 */
@Getter
@Setter
public class MainProcessConversionResult extends ConversionResult {

    private final Set<ChannelMapping> channelsMapping = new LinkedHashSet<>();
    private final Map<String, String> iflowExternalProperties = new LinkedHashMap<>();
    private final Set<String> linkedScriptCollectionNames = new LinkedHashSet<>();
    private boolean hasInboundConversion;
}
