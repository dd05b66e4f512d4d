package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to try a migration template (XSLT) on a PI channel.
 */
@Data
@NoArgsConstructor
public class RunXsltTemplateRequest {

    private String sourcePiChannelXml;
    private String xsltTemplate;
    private String iflowTrackedObjectId;
    private ProfileType profileType;
}
