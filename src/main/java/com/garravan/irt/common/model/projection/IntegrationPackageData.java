package com.garravan.irt.common.model.projection;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ids and names of a Cloud Integration package, as read with its artifacts.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IntegrationPackageData implements Serializable {

    private String id;

    private String externalId;

    private String technicalName;

    private String displayedName;
}
