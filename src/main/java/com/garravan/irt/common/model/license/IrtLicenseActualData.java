package com.garravan.irt.common.model.license;

import java.io.Serializable;

import lombok.Data;

/**
 * The organization's actual use of what its licence grants, shown beside the licence.
 */
@Data
public class IrtLicenseActualData implements Serializable {
}
