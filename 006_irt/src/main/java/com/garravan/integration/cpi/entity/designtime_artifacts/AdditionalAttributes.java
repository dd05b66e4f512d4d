package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Additional attributes.
 */
@Data
@Builder
@NoArgsConstructor
public class AdditionalAttributes {

}
