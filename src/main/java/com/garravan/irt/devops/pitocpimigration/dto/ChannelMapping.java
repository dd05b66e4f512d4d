package com.garravan.irt.devops.pitocpimigration.dto;

import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which XSLT template was used for a channel of the migrated ICO (none when no template was found).
 */
@Data
@NoArgsConstructor
public class ChannelMapping implements Serializable {

    private XsltKey xsltKey;
    private String migrationTemplateId;
    private Boolean useCloudConnector;
}
