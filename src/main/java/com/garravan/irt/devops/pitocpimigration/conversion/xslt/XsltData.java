package com.garravan.irt.devops.pitocpimigration.conversion.xslt;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An XSLT template to convert a channel with: the stored migration template and its payload.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class XsltData implements Serializable {

    private String migrationTemplateId;
    private String migrationTemplateName;
    private String xsltPayload;
    private Boolean useCloudConnector;

    public static XsltData of(String migrationTemplateId, String migrationTemplateName, String xsltPayload) {
        return new XsltData(migrationTemplateId, migrationTemplateName, xsltPayload, null);
    }

    public static XsltData of(String migrationTemplateId, String migrationTemplateName, String xsltPayload, Boolean useCloudConnector) {
        return new XsltData(migrationTemplateId, migrationTemplateName, xsltPayload, useCloudConnector);
    }
}
