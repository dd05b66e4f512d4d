package com.garravan.integration.tpm.entity;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Interchange.
 */
@Data
@Builder
@NoArgsConstructor
public class Interchange {

}
