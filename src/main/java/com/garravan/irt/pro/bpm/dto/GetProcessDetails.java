package com.garravan.irt.pro.bpm.dto;

import lombok.Data;

/**
 * Request of the getProcessDetails operation: the active version of the process.
 */
@Data
public class GetProcessDetails {

    private String activeVersionId;
}
